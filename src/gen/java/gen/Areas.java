package gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The five areas (maps 18437..18441 with their tilesets 18432..18436, area animations
 * 19462..19466), the student animations (SimUI.STUDENTS_ANIMATION_ID) and the dialog character
 * animations (Game.characToAnim). Every animation uses an external image list, enc 0 (4-byte
 * sprite entries, s8 x and y, u8 module ids), fewer than 255 modules and sprite indices below 128
 * (SimUI.GetAnimationActionFrameInfos reads the page's sprite byte as signed). Sprite 0 never holds
 * an image module. Images are flat colours, stored in the animation's own pak from entry 64 on.
 */
public final class Areas
{
	/**
	 * image() only skips entries that are already present, so any resource with a fixed entry of
	 * 64 or above in these paks must be put before this runs, or a later put replaces an image.
	 * Student animations share paks (20510, 20511 and 20512 are all pak 20), and nextEntry keeps
	 * their images apart.
	 */
	public static void build()
	{
		for (int loc = 0; loc < 5; loc++)
		{
			map(loc);
			Pak.put(AREA_ANIM[loc], Pak.ANIMATION, areaAnimation(loc).bytes());
		}
		for (int s = 0; s < 8; s++)
			Pak.put(STUDENT_ANIM[s], Pak.ANIMATION, studentAnimation(s).bytes());
		for (int c = 0; c < CHARAC_ANIM.length; c++)
			Pak.put(CHARAC_ANIM[c], Pak.ANIMATION, characterAnimation(c).bytes());
	}

	/** Constants.MAP_LUT, by location. */
	static final int[] MAP = { 18437, 18438, 18439, 18440, 18441 };
	/** The tilesets the maps name: pak 18, entries 0..4. */
	static final int[] TILESET = { 18432, 18433, 18434, 18435, 18436 };
	/** SimUI.AREA_ANIMATIONS_ID, by location. */
	static final int[] AREA_ANIM = { 19462, 19463, 19464, 19465, 19466 };
	/** SimUI.STUDENTS_ANIMATION_ID, by student. */
	static final int[] STUDENT_ANIM = { 20510, 21543, 22553, 21544, 21545, 20511, 20512, 22554 };
	/** Game.characToAnim, by character (0..7 the students, 8 the player, 9 and 10). */
	static final int[] CHARAC_ANIM = { 5126, 11271, 14342, 10246, 8197, 7173, 4100, 13315, 9218, 6147, 12291 };

	// ---------------------------------------------------------------------------------------------
	// Maps (TileViewport.loadViewport)
	// ---------------------------------------------------------------------------------------------

	/**
	 * Camera centres (MoveToActivityIndex: activity stations, which InitActivityPositions takes from
	 * the decoration actors, and the default station) and decoration anchors, per location, from
	 * SimUI's area load step 10. The map must hold a 240 x 153 view (setAreaDimension on a 240 x 260
	 * game area) around every camera centre and every decoration.
	 */
	static final int[][] CAMERA = {
		{ 117, 192, 237, 152, 257, 200, 81, 266 },
		{ 95, 228, 230, 170, 323, 265, 98, 314 },
		{ 118, 214, 322, 230, 222, 118, 116, 274 },
		{ 316, 310, 107, 173, 260, 167, 454, 306 },
		{ 227, 155, 273, 179, 163, 154, 120, 178, 159, 110, 195, 154, 227, 257, 200, 160 },
	};
	static final int[][] DECOR = {
		{ 117, 192, 237, 152, 257, 200, 34, 211, 278, 140, 334, 160, 227, 115, 321, 204 },
		{ 230, 170, 323, 265, 75, 249, 164, 185, 357, 110, 121, 238, 129, 242, 137, 246, 145, 250 },
		{ 118, 214, 322, 230, 25, 202, 225, 300, 342, 160, 138, 171, 192, 194, 262, 260, 285, 276, 137, 116, 302, 115, 422, 195 },
		{ 107, 173, 260, 167, 16, 130, 95, 90, 52, 106, 132, 64, 338, 137, 435, 182, 34, 182, 448, 262, 325, 208, 400, 242, 120, 225, 149, 138, 292, 192 },
		{ 227, 155, 273, 179, 163, 154, 120, 178, 159, 110, 195, 154, 227, 257 },
	};
	/**
	 * The half view width is 240 / 2. 80 x 2 = 160 covers the 153-px view height.
	 */
	static final int AREA_HALF_W = 120, AREA_HALF_H = 80;

	/** The flat colour of each area's floor. */
	static final int[] FLOOR_RGB = { 0x5FA04E, 0xB89A78, 0x7E8CA8, 0xD8C890, 0xC89AB8 };

	private static void map(int loc)
	{
		int maxX = 0, maxY = 0;
		for (int i = 0; i < CAMERA[loc].length; i += 2)
		{
			maxX = Math.max(maxX, CAMERA[loc][i] + AREA_HALF_W);
			maxY = Math.max(maxY, CAMERA[loc][i + 1] + AREA_HALF_H);
		}
		for (int i = 0; i < DECOR[loc].length; i += 2)
		{
			// Leaves a margin of 32 px right of and 16 px below each decoration anchor.
			maxX = Math.max(maxX, DECOR[loc][i] + 32);
			maxY = Math.max(maxY, DECOR[loc][i + 1] + 16);
		}
		// Rounds up to whole 16 x 8 tiles, with at least 32 x 44 tiles. Location 0: x reaches 257
		// + 120 = 377, so 24 columns, raised to 32. y reaches 266 + 80 = 346, so 44 rows.
		int cols = Math.max(32, (maxX + 15) / 16);
		int rows = Math.max(44, (maxY + 7) / 8);

		// tileset: one flat 16x8 tile; every cell uses it
		Pak.put(TILESET[loc], Pak.IMAGE, Art.png(16, 8, FLOOR_RGB[loc]));
		// Two leading bytes, then one byte per cell. The cell bytes stay 0, so every cell takes
		// the single tile.
		byte[] bm = new byte[2 + cols * rows];
		bm[0] = 8;
		bm[1] = 2;
		Pak.Bytes b = new Pak.Bytes();
		// The length counts the two leading bytes as well as the cells.
		b.s16(TILESET[loc]).s16(cols).s16(rows).s16(16).s16(8).s32(bm.length).bytes(bm);
		Pak.put(MAP[loc], Pak.MAP, b.toArray());
	}

	// ---------------------------------------------------------------------------------------------
	// Area animations (SimUI.LoadAreaActors, PlaceStudentOnActivity, LoadActorHotspot)
	// ---------------------------------------------------------------------------------------------

	static final int DECO = 0, RUN = 1, PROP = 2, BED = 3;

	/**
	 * Actions 0..12 of each location's area animation: {kind, w, h, rgb} or {RUN, idleAction} or
	 * {BED, male}. Decorations are anchored at their bottom centre and carry two attachment
	 * entries (hotspots 0 and 1) where a student stands in front of them. Running actions are the
	 * idle shape with a blinking light (SimUI.SetMachineState switches to them when a student is
	 * placed). Props (STUDENTS_ACTIVITY_HOTSPOT: 8 and 12 in location 0, 6 in 1 and 2, 8 in 3) are
	 * small items drawn at the student's hotspot 0, centred on it.
	 */
	static final int[][][] AREA_ACTIONS = {
		{ // 0
			{ DECO, 28, 20, 0x8A5A2B }, { RUN, 0 }, { DECO, 18, 36, 0x2E7D32 }, { DECO, 8, 10, 0xE0C040 },
			{ DECO, 24, 28, 0x795548 }, { DECO, 10, 30, 0x505860 }, { DECO, 32, 14, 0xA0522D }, { DECO, 26, 18, 0x9E7E5A },
			{ PROP, 8, 6, 0x1565C0 }, { DECO, 18, 18, 0x607D8B }, { DECO, 14, 20, 0x8D6E63 }, { DECO, 12, 12, 0x9E9E9E },
			{ PROP, 10, 10, 0xF57C00 },
		},
		{ // 1
			{ DECO, 28, 20, 0x4E342E }, { RUN, 0 }, { DECO, 18, 36, 0x33691E }, { DECO, 8, 10, 0xD84315 },
			{ DECO, 24, 26, 0x37474F }, { RUN, 4 }, { PROP, 10, 6, 0xFFFFFF }, { DECO, 20, 34, 0x6D4C41 },
			{ DECO, 30, 22, 0x5D4037 }, { DECO, 18, 18, 0x607D8B }, { DECO, 14, 20, 0x8D6E63 }, { DECO, 12, 12, 0x9E9E9E },
			{ DECO, 12, 12, 0x757575 },
		},
		{ // 2
			{ DECO, 30, 18, 0x455A64 }, { RUN, 0 }, { DECO, 18, 36, 0x1B5E20 }, { DECO, 8, 10, 0xFBC02D },
			{ DECO, 18, 30, 0x546E7A }, { DECO, 22, 26, 0x78909C }, { PROP, 8, 8, 0xE53935 }, { DECO, 26, 20, 0x263238 },
			{ RUN, 7 }, { DECO, 18, 18, 0x607D8B }, { DECO, 14, 20, 0x8D6E63 }, { DECO, 12, 12, 0x9E9E9E },
			{ DECO, 12, 12, 0x757575 },
		},
		{ // 3
			{ DECO, 10, 14, 0xF06292 }, { DECO, 18, 36, 0x388E3C }, { DECO, 24, 30, 0xFFB74D }, { DECO, 8, 10, 0x8BC34A },
			{ DECO, 20, 24, 0x0288D1 }, { DECO, 30, 20, 0x6D4C41 }, { RUN, 5 }, { DECO, 28, 22, 0xEF6C00 },
			{ PROP, 10, 6, 0xFFEB3B }, { DECO, 18, 18, 0x9E9D24 }, { DECO, 12, 16, 0xFFF176 }, { DECO, 12, 12, 0x9E9E9E },
			{ DECO, 12, 12, 0x757575 },
		},
		{ // 4, the dorm: beds for the girls (students 0..3) and the boys (4..7), two each
			{ BED, 0 }, { BED, 1 }, { DECO, 22, 30, 0x8D6E63 }, { DECO, 34, 8, 0x7B1FA2 },
			{ DECO, 16, 16, 0x9E9E9E }, { DECO, 16, 16, 0x9E9E9E }, { DECO, 16, 16, 0x9E9E9E }, { DECO, 16, 16, 0x9E9E9E },
			{ DECO, 16, 16, 0x9E9E9E }, { DECO, 16, 16, 0x9E9E9E }, { DECO, 16, 16, 0x9E9E9E }, { DECO, 12, 12, 0x9E9E9E },
			{ DECO, 12, 12, 0x757575 },
		},
	};

	/**
	 * Student anchor (bottom left, 12 px wide) relative to a decoration's bottom centre: centred,
	 * 3 px in front of it.
	 */
	static final int ATT_X = -6, ATT_Y = 3;

	private static Anim areaAnimation(int loc)
	{
		// The pak is the id's high bits: 19462 >> 10 = 19. Each area sprite carries 2 hotspots.
		Anim a = new Anim(AREA_ANIM[loc] >> 10, 2);
		// Keeps every drawn frame at sprite index 1 or above.
		a.sprite(); // sprite 0: empty
		// The light is made once, and every RUN action shares its module.
		int light = a.img(4, 4, 0xFFFF66);
		int lightMod = a.mod(light, 0, 0, 4, 4);
		int[][] specs = AREA_ACTIONS[loc];
		int[] baseModule = new int[specs.length];
		int[][] baseSpec = new int[specs.length][];
		for (int act = 0; act < specs.length; act++)
		{
			int[] s = specs[act];
			switch (s[0])
			{
				case DECO:
				{
					int m = a.mod(a.img(s[1], s[2], s[3]), 0, 0, s[1], s[2]);
					baseModule[act] = m;
					baseSpec[act] = s;
					// The offset (-w/2, -h) anchors the image at its bottom centre: 28 x 20 spans
					// x -14..13 and y -20..-1. The two hotspots lie 10 px apart. All offsets are
					// written as s8, so they must stay within -128..127.
					a.action(a.sprite(Anim.m(m, -s[1] / 2, -s[2]), Anim.att(ATT_X, ATT_Y), Anim.att(ATT_X + 10, ATT_Y)), 10);
					break;
				}
				case RUN:
				{
					// A RUN entry must name an earlier DECO action. baseSpec and baseModule are
					// only filled by DECO, so any other target leaves idle null.
					int[] idle = baseSpec[s[1]];
					int[] body = Anim.m(baseModule[s[1]], -idle[1] / 2, -idle[2]);
					// The light sits inside the top right corner: for 28 x 20 it lands at (8,
					// -18), 4 x 4.
					int on = a.sprite(body, Anim.m(lightMod, idle[1] / 2 - 6, -idle[2] + 2), Anim.att(ATT_X, ATT_Y), Anim.att(ATT_X + 10, ATT_Y));
					int off = a.sprite(body, Anim.att(ATT_X, ATT_Y), Anim.att(ATT_X + 10, ATT_Y));
					// Both pages keep the idle hotspots, so a placed student does not move while
					// the light blinks.
					a.action(on, 6, off, 6);
					break;
				}
				case PROP:
				{
					int m = a.mod(a.img(s[1], s[2], s[3]), 0, 0, s[1], s[2]);
					// Centred on the origin, with no attachment entries.
					a.action(a.sprite(Anim.m(m, -s[1] / 2, -s[2] / 2)), 10);
					break;
				}
				case BED:
				{
					boolean male = s[1] != 0;
					// Layout: frame 44 x 22 at (-22, -22), pillow at y -20..-15, cover at y
					// -12..-3, all within the frame.
					int frame = a.mod(a.img(44, 22, male ? 0x3949AB : 0xD81B60), 0, 0, 44, 22);
					int pillow = a.mod(a.img(40, 6, 0xF5F5F5), 0, 0, 40, 6);
					int cover = a.mod(a.img(40, 10, male ? 0x7986CB : 0xF48FB1), 0, 0, 40, 10);
					// The dorm's selection arrow (DrawFancyArea) puts itself 12 px left of a boy's
					// hotspot and 3 px right of a girl's: the boys are drawn mirrored, so their
					// entries carry the flip flag and sit at the students' right edges.
					int[] h0 = male ? Anim.attFlip(-6, 0) : Anim.att(-18, 0);
					// In both cases hotspot 1 lies 22 px right of hotspot 0.
					int[] h1 = male ? Anim.attFlip(16, 0) : Anim.att(4, 0);
					a.action(a.sprite(Anim.m(frame, -22, -22), Anim.m(pillow, -20, -20), Anim.m(cover, -20, -12), h0, h1), 10);
					break;
				}
			}
		}
		return a;
	}

	// ---------------------------------------------------------------------------------------------
	// Student animations
	// ---------------------------------------------------------------------------------------------

	/** Shirt colours, by student (0..3 girls, 4..7 boys); characters 8..10 follow. */
	static final int[] SHIRT = { 0xE91E63, 0x9C27B0, 0xFF7043, 0x26A69A, 0x1E88E5, 0x43A047, 0xFDD835, 0x5D4037,
		0xFF4081, 0x7E57C2, 0xEC407A };
	static final int[] HAIR = { 0x3E2723, 0xFFD54F, 0xBF360C, 0x212121, 0x4E342E, 0x212121, 0xA1887F, 0xFFCA28,
		0xFFF59D, 0xB0BEC5, 0x6D4C41 };
	static final int SKIN = 0xF2C9A0;

	/**
	 * Actions 0..11: at activity location*3+slot (SimUI.PlaceStudentOnActivity), a two-page idle;
	 * 12 and 13: in the dorm, good and bad mood. Anchor at the bottom left, 12 x 26, so the dorm's
	 * selection arrow lands over the head. One attachment entry (hotspot 0, the activity prop of
	 * LoadActorHotspot) sits at the hand, after the body so the prop shows in front.
	 */
	private static Anim studentAnimation(int s)
	{
		Anim a = new Anim(STUDENT_ANIM[s] >> 10, 1);
		a.sprite(); // sprite 0: empty
		int body = a.mod(a.img(12, 16, SHIRT[s]), 0, 0, 12, 16);
		int head = a.mod(a.img(10, 10, SKIN), 0, 0, 10, 10);
		int hair = a.mod(a.img(10, 4, HAIR[s]), 0, 0, 10, 4);
		int[] hand = Anim.att(9, -10);
		// Body y -16..-1 and head y -26..-17 give a 12 x 26 figure from the bottom left. The hair
		// covers the top 4 rows of the head.
		int up = a.sprite(Anim.m(body, 0, -16), Anim.m(head, 1, -26), Anim.m(hair, 1, -26), hand);
		int bob = a.sprite(Anim.m(body, 0, -16), Anim.m(head, 1, -25), Anim.m(hair, 1, -25), hand);
		int sad = a.sprite(Anim.m(body, 0, -16), Anim.m(head, 1, -24), Anim.m(hair, 2, -24), hand);
		// One action per location*3+slot for locations 0..3, so the two dorm actions land at
		// indices 12 and 13.
		for (int act = 0; act < 12; act++)
			a.action(up, 8, bob, 8);
		a.action(up, 10); // 12: good mood
		a.action(sad, 10); // 13: bad mood
		return a;
	}

	// ---------------------------------------------------------------------------------------------
	// Dialog character animations
	// ---------------------------------------------------------------------------------------------

	static final int EXPRESSIONS = 9;

	/**
	 * dialogSubInit draws the right talker (Talker2ID: a student, 9 or 10) at x = 240 as is, and
	 * the left talker at x = 0: mirrored in two-talker dialogs (dates, dialog type 5: a student), as
	 * is otherwise (the player, character 8). So characters 0..7, 9 and 10 stand left of their
	 * anchor and the player right of it. y = 124, clip bottom 230. Sprites 0..14 hold one attachment
	 * entry, the speech-bubble divot offset that GetSpeechDivotModule reads without any mirroring
	 * (entry 0 of sprite 13, 12, 14, 10 or 9, or 0): 55 px in from the edge, 40 px up, at the top of
	 * the head. Actions: 0 body, 1..9 head with expression 0..8 (dia_expr + 1), whose two
	 * attachment entries carry the head item (hotspot 0) and the accessory (hotspot 1); 10, 11 head
	 * items (hair, hat), 12, 13 accessories.
	 */
	private static Anim characterAnimation(int c)
	{
		Anim a = new Anim(CHARAC_ANIM[c] >> 10, 2);
		boolean right = c == 8; // drawn unmirrored at the left edge: mirror the layout
		// Created first, so these are exactly sprites 0..14. Body, heads and items follow at
		// 15..28.
		for (int i = 0; i <= 14; i++)
			a.sprite(Anim.att(right ? 55 : -55, -40));
		int body = a.mod(a.img(70, 106, SHIRT[c]), 0, 0, 70, 106);
		int head = a.mod(a.img(50, 40, SKIN), 0, 0, 50, 40);
		int mouthImg = a.img(24, 4, 0x8B1A1A);
		int eye = a.mod(a.img(6, 6, 0x202020), 0, 0, 6, 6);
		int hair = a.mod(a.img(54, 10, HAIR[c]), 0, 0, 54, 10);
		int hat = a.mod(a.img(54, 14, 0x37474F), 0, 0, 54, 14);
		int acc = a.mod(a.img(24, 8, 0xFFD700), 0, 0, 24, 8);
		int acc2 = a.mod(a.img(24, 8, 0xB0BEC5), 0, 0, 24, 8);

		// Unmirrored, the body spans x -90..-21. Mirrored, place() puts it at 20..89.
		int bodySprite = a.sprite(place(a, right, body, -90, 0));
		int[] heads = new int[EXPRESSIONS];
		for (int e = 0; e < EXPRESSIONS; e++)
		{
			// The mouth module crops the 24 x 4 mouth image. Width runs 6..22 and height
			// alternates 3 and 4, so EXPRESSIONS above 10 would crop past the image.
			int w = 6 + 2 * e; // the mouth widens with the expression number
			int mouth = a.mod(mouthImg, 0, 0, w, 3 + e % 2);
			// The attachment x values mirror like modules, less the item width: -(-82) - 54 (hair)
			// = 28 and -(-67) - 24 (accessory) = 43.
			heads[e] = a.sprite(place(a, right, head, -80, -40), place(a, right, eye, -72, -28), place(a, right, eye, -48, -28),
				place(a, right, mouth, -55 - w / 2, -14), Anim.att(right ? 28 : -82, -46), Anim.att(right ? 43 : -67, 2));
		}
		// items: drawn from the attachment point towards the body (mirrored with the talker)
		int hairSprite = a.sprite(Anim.m(hair, 0, 0));
		int hatSprite = a.sprite(Anim.m(hat, 0, -4));
		int accSprite = a.sprite(Anim.m(acc, 0, 0));
		int acc2Sprite = a.sprite(Anim.m(acc2, 0, 0));

		a.action(bodySprite, 10);
		for (int e = 0; e < EXPRESSIONS; e++)
			a.action(heads[e], 10);
		a.action(hairSprite, 10);
		a.action(hatSprite, 10);
		a.action(accSprite, 10);
		a.action(acc2Sprite, 10);
		return a;
	}

	/** A module entry at (x, y), or at its mirror image about the anchor's vertical. */
	private static int[] place(Anim a, boolean mirror, int module, int x, int y)
	{
		// x' = -x - w keeps the module's span mirrored about x = 0. Example: x = -90, w = 70 gives
		// 20.
		return Anim.m(module, mirror ? -x - a.modules.get(module)[3] : x, y);
	}

	// ---------------------------------------------------------------------------------------------
	// Animation writer (Animation's constructor)
	// ---------------------------------------------------------------------------------------------

	/** Next free image entry, by pak. */
	private static final HashMap<Integer, Integer> nextEntry = new HashMap<>();

	/** Stores a flat-colour image at the first free entry from 64 on of the pak; returns its id. */
	static int image(int pak, int w, int h, int rgb)
	{
		// Entries below 64 are left for fixed resources. The loop skips any entry already taken.
		int e = nextEntry.getOrDefault(pak, 64);
		while (Pak.has((pak << 10) | e))
			e++;
		int id = (pak << 10) | e;
		Pak.put(id, Pak.IMAGE, Art.png(w, h, rgb));
		nextEntry.put(pak, e + 1);
		return id;
	}

	static final class Anim
	{
		final int pak;
		final int numHotspot;
		final List<Integer> images = new ArrayList<>();
		final List<int[]> modules = new ArrayList<>(); // image, x, y, w, h
		final List<List<int[]>> sprites = new ArrayList<>(); // entries: flags, x, y, module (-1 = attachment)
		final List<int[]> actions = new ArrayList<>(); // sprite, ticks, sprite, ticks...

		Anim(int pak, int numHotspot)
		{
			this.pak = pak;
			this.numHotspot = numHotspot;
		}

		int img(int w, int h, int rgb)
		{
			images.add(image(pak, w, h, rgb));
			// Returns the index in this animation's image list, not the resource id. Modules refer
			// to that index.
			return images.size() - 1;
		}

		int mod(int image, int x, int y, int w, int h)
		{
			modules.add(new int[] { image, x, y, w, h });
			return modules.size() - 1;
		}

		static int[] m(int module, int x, int y)
		{
			return new int[] { 0, x, y, module };
		}

		static int[] att(int x, int y)
		{
			return new int[] { 0, x, y, -1 };
		}

		/** An attachment whose child is drawn mirrored (flip flag bit 0). */
		static int[] attFlip(int x, int y)
		{
			return new int[] { 1, x, y, -1 };
		}

		int sprite(int[]... entries)
		{
			List<int[]> l = new ArrayList<>();
			for (int[] e : entries)
				l.add(e);
			sprites.add(l);
			return sprites.size() - 1;
		}

		void action(int... pages)
		{
			actions.add(pages);
		}

		byte[] bytes()
		{
			// Starting at 0 keeps the anchor inside the bounds. Attachment entries (module -1) do
			// not widen them.
			int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
			for (List<int[]> s : sprites)
			{
				for (int[] e : s)
				{
					if (e[3] >= 0)
					{
						int[] md = modules.get(e[3]);
						x0 = Math.min(x0, e[1]);
						y0 = Math.min(y0, e[2]);
						x1 = Math.max(x1, e[1] + md[3]);
						y1 = Math.max(y1, e[2] + md[4]);
					}
				}
			}
			Pak.Bytes b = new Pak.Bytes();
			// The image count is a single byte.
			b.s8(1).s8(images.size());
			for (int id : images)
				b.s16(id);
			b.s8(0); // enc: u8 module values, s8 entry offsets
			b.s16(x0).s16(y0).s16(x1).s16(y1);
			b.s8(numHotspot);
			b.s16(modules.size());
			// Every module value takes one byte, so image index, x, y, w and h must each fit
			// 0..255.
			for (int[] md : modules)
				for (int v : md)
					b.s8(v);
			b.s8(1).s16(0); // collision flag 1: one short, no per-sprite index
			b.s16(sprites.size());
			for (List<int[]> s : sprites)
			{
				b.s8(s.size());
				// Negative offsets keep their low 8 bits and read back as signed s8. 0xFF marks an
				// attachment, which is why a real module index must stay below 255.
				for (int[] e : s)
					b.s8(e[0]).s8(e[1]).s8(e[2]).s8(e[3] < 0 ? 0xFF : e[3]);
			}
			b.s16(actions.size());
			for (int[] pages : actions)
			{
				// Each page is a sprite index and a tick count, so the count written is
				// pages.length / 2.
				b.s8(pages.length / 2);
				for (int i = 0; i < pages.length; i += 2)
					b.s8(pages[i]).s8(pages[i + 1]);
				b.s8(0).s16(0).s16(0).s16(0).s16(0); // no mechanics
			}
			return b.toArray();
		}
	}
}
