package gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog scenes (stored type 11, read by dialog2.MMSceneState and MMDiaElmt): a chat scene for
 * each character (dialog type 4), the shared scene 15360 (types 0, 1, 5 and 6, told apart by
 * scene variable 0) and the trash-talk scene 15361 (type 3).
 *
 * A scene is 7 ascending s16 box-id limits, then the boxes; a box id is its byte offset after the
 * limits, and its type is the first limit above the id, so the boxes are grouped by type: header,
 * text, choice, variable, end. Every box starts with its links. The first box of the header is
 * entered at start; a box that does not wait (variable, empty text) follows its first link whose
 * target passes (only a variable box with action 2, a gate, can fail). Text, choice and end boxes
 * wait. The game sets variables before the scene (Game.LoadDialogScene) and acts on the ones the
 * scene sets after each box (Game.checkDialogEventVariables, Game.MoveDialog300K, ScenePostEvent).
 */
public final class Scenes
{
	/** Game.characToScene: the chat scene of characters 0..7, 9 and 10 (8 has none). */
	static final int[] CHAT_SCENE = { 5125, 11270, 14341, 10245, 8196, 7172, 4099, 13314, -1, 6146, 12290 };
	static final int SHARED = 15360, TRASH_TALK = 15361;

	/** Speaker value of the player (Cupid, left); any other value is the talker (right). */
	static final int CUPID = 8;

	// scene variables (MMSceneState.mm_variable)
	static final int V_TYPE = 0, V_FREE = 3, V_TOPIC = 5, V_TRUST_OK = 6, V_TRUST_UP = 7,
		V_TRUST_DOWN = 9, V_DATE_STATE = 12, V_WITH_HIM = 13, V_HAS_CRUSH = 14, V_CRUSH_ON_HIM = 15,
		V_QUIZ = 16, V_ANSWER = 17, V_APPLY_ANSWER = 19, V_NO_HANG_OUT = 20, V_CANCEL_DATE = 22, V_PROMOTE = 23,
		V_CRUSH_DATE = 24, V_BEAT = 4;

	/** The mentor (character 9): the script's ShowDialog with this beat promotes the player. */
	static final int MENTOR = 9, BEAT_PROMOTION = 1;

	public static void build()
	{
		for (int c = 0; c < CHAT_SCENE.length; c++)
			if (CHAT_SCENE[c] >= 0)
				put(CHAT_SCENE[c], chat(c));
		put(SHARED, shared());
		put(TRASH_TALK, trashTalk());
	}

	private static void put(int id, Scene s)
	{
		Pak.put(id, Pak.TEXT, s.toBytes());
	}

	/**
	 * Chat (type 4) with character c. Var 5 is the topic: -1 the beat intro, 0..3 a topic. The
	 * game acts on vars 7 (trust +5), 9 (trust -10), 16 (stat quiz on stat var 5), 19 (with 17:
	 * trust +10 or -5) only for the students 0..7: for 9 and 10, 16 and 19 would index the
	 * student arrays with 9 or 10, so their scenes keep to vars 7 and 9, which the game ignores.
	 */
	static Scene chat(int c)
	{
		boolean student = c < 8;
		Scene s = new Scene(c);
		// The range -1..-1 passes only on the intro topic.
		Box intro = s.gate(V_TOPIC, -1, -1).to(s.say(c, "Hi! I'm new here.").to(
			trustChoice(s, c, "Welcome! Nice to meet you.", "Thanks, you're nice!", "Whatever.", "Well, that was rude.")));
		Box t0 = s.gate(V_TOPIC, 0, 0).to(s.say(c, "I love this campus.").to(
			trustChoice(s, c, "Me too!", "Great, we agree.", "It's boring.", "Oh. Too bad.")));
		Box t1, t2;
		if (student)
		{
			// stat quiz: var 5 = the stat, then var 16; the game runs the quiz (state 16) and puts
			// the answer in var 17, then moves on from the waiting text (SimUI: Game.m_scene.NextBox)
			Box right = s.gate(V_ANSWER, 1, 1).to(s.set(V_APPLY_ANSWER, 1).to(s.say(c, "Right! You do know me.").to(s.end())));
			Box wrong = s.set(V_APPLY_ANSWER, 1).to(s.say(c, "Wrong! You don't know me.").to(s.end()));
			// Var 5 is overwritten with the stat c % 4 before var 16 is set, since the game reads
			// the quiz stat from var 5.
			Box quiz = s.set(V_TOPIC, c % 4).to(s.set(V_QUIZ, 1).to(s.say(c, "Go on, guess.").to(right, wrong)));
			Box later = s.say(c, "Maybe next time.").to(s.end());
			t1 = s.gate(V_TOPIC, 1, 1).to(s.say(c, "Bet you can't guess how good I am.").to(
				s.choices(new Box[] { quiz }, "Let me guess.", new Box[] { later }, "Not now.")));
			// yes/no: var 17 is the answer, var 19 makes the game apply it
			Box yes = s.set(V_ANSWER, 1).to(s.set(V_APPLY_ANSWER, 1).to(s.say(c, "You're right, I will!").to(s.end())));
			Box no = s.set(V_ANSWER, 0).to(s.set(V_APPLY_ANSWER, 1).to(s.say(c, "Hmm, I think you're wrong.").to(s.end())));
			t2 = s.gate(V_TOPIC, 2, 2).to(s.say(c, "Should I join a club?").to(
				s.choices(new Box[] { yes }, "Yes, go for it!", new Box[] { no }, "No, don't.")));
		}
		else
		{
			t1 = s.gate(V_TOPIC, 1, 1).to(s.say(c, "Nice weather today.").to(
				trustChoice(s, c, "It sure is.", "I knew you'd agree.", "I hate sun.", "Suit yourself.")));
			t2 = s.gate(V_TOPIC, 2, 2).to(s.say(c, "I like music.").to(
				trustChoice(s, c, "Me too!", "Let's jam one day.", "Music is noise.", "How sad.")));
		}
		Box t3 = s.gate(V_TOPIC, 3, 3).to(s.say(c, "I had a rough day.").to(
			trustChoice(s, c, "Cheer up, it'll be OK.", "Thanks, I feel better.", "Not my problem.", "Fine, be that way.")));
		Box other = s.say(c, "Hi there.").to(s.end());
		if (c == MENTOR)
		{
			// var 23: the promotion box at the scene's end
			Box promote = s.gate(V_BEAT, BEAT_PROMOTION, BEAT_PROMOTION).to(
				s.say(c, "Well done, cupid! You are promoted.").to(s.set(V_PROMOTE, 1).to(s.end())));
			// The promotion gate is tried before the topics. The ungated "other" comes last and
			// catches any topic without a gate.
			s.start(s.pass().to(promote, intro, t0, t1, t2, t3, other));
		}
		else
			s.start(s.pass().to(intro, t0, t1, t2, t3, other));
		return s;
	}

	/** Two choices: the first sets var 7 (trust up), the second var 9 (trust down), each then a reply. */
	private static Box trustChoice(Scene s, int c, String good, String goodReply, String bad, String badReply)
	{
		Box up = s.set(V_TRUST_UP, 1).to(s.say(c, goodReply).to(s.end()));
		Box down = s.set(V_TRUST_DOWN, 1).to(s.say(c, badReply).to(s.end()));
		return s.choices(new Box[] { up }, good, new Box[] { down }, bad);
	}

	/**
	 * 15360, by var 0. Type 0 (talk): the game makes the talker hang out at the end unless
	 * WillNotHangOut (var 20) is 1 or trust is below 30 (var 6), so the answer follows those.
	 * Type 1 (date set-up): the game has already set the date up before the scene if the talker
	 * had no date (var 12 == -1) and the trust check passed (var 6; a crush on that student passes
	 * it too). Type 5 (fate, ending): one line, shown as a message box. Type 6 (date talk): a
	 * choice that cancels the date (var 22: trust -5 and the date is cancelled).
	 */
	static Scene shared()
	{
		int t = 0;
		Scene s = new Scene(t);

		// WillNotHangOut is tested before trust, matching the game's rule. The ungated line covers
		// low trust.
		Box talk = s.gate(V_TYPE, 0, 0).to(s.say(CUPID, "Want to hang out?").to(
			s.gate(V_NO_HANG_OUT, 1, 1).to(s.say(t, "Sorry, I can't today.").to(s.end())),
			s.gate(V_TRUST_OK, 1, 1).to(s.say(t, "Sure, let's hang out!").to(s.end())),
			s.say(t, "I don't know you well enough.").to(s.end())));

		// Date states 0..4 mean a date exists. -1 (no date) fails the gate.
		Box hasDate = s.gate(V_DATE_STATE, 0, 4).to(
			s.gate(V_WITH_HIM, 1, 1).to(
				s.gate(V_CRUSH_DATE, 1, 1).to(s.say(t, "We have a date already. I like them!").to(s.end())),
				s.say(t, "We have a date already!").to(s.end())),
			s.say(t, "Sorry, I have a date tonight.").to(s.end()));
		Box together = s.gate(V_WITH_HIM, 1, 1).to(s.say(t, "We're already together!").to(s.end()));
		Box accepted = s.gate(V_TRUST_OK, 1, 1).to(
			s.gate(V_CRUSH_ON_HIM, 1, 1).to(s.say(t, "Yes! I really like them.").to(s.end())),
			s.say(t, "OK, I'll give it a try.").to(s.end()));
		Box otherCrush = s.gate(V_HAS_CRUSH, 1, 1).to(s.say(t, "Sorry, I like someone else.").to(s.end()));
		// The order matters: an existing date wins, then being together, then the trust check,
		// then another crush. The ungated line catches the rest.
		Box setUp = s.gate(V_TYPE, 1, 1).to(s.say(CUPID, "Will you go on a date tonight?").to(
			hasDate, together, accepted, otherCrush, s.say(t, "I don't trust you enough yet.").to(s.end())));

		Box fate = s.gate(V_TYPE, 5, 5).to(s.say(CUPID, "Fate smiles on these two.").to(s.end()));

		Box cancel = s.set(V_CANCEL_DATE, 1).to(s.say(t, "Fine, I'll cancel it.").to(s.end()));
		Box keep = s.say(t, "Thanks, I will!").to(s.end());
		Box dateTalk = s.gate(V_TYPE, 6, 6).to(s.say(t, "I have a date tonight!").to(
			s.choices(new Box[] { keep }, "Have fun tonight!", new Box[] { cancel }, "You should cancel it.")));

		// The ungated line catches any var 0 value that no gate above matches.
		s.start(s.pass().to(talk, setUp, fate, dateTalk, s.say(t, "Hello.").to(s.end())));
		return s;
	}

	/**
	 * 15361, trash talk about the talker's crush or partner. Var 6 is the trust check (80): then
	 * the talker agrees (var 17 = 1, var 19: the crush or couple ends, their date is cancelled,
	 * trust +5); otherwise the talker is offended (var 17 = 0, var 19: trust -10 for both).
	 */
	static Scene trashTalk()
	{
		int t = 0;
		Scene s = new Scene(t);
		// The gated agreement comes first. The ungated offended branch catches a failed trust
		// check.
		Box agree = s.gate(V_TRUST_OK, 1, 1).to(s.set(V_ANSWER, 1).to(s.set(V_APPLY_ANSWER, 1).to(
			s.say(t, "You're right. I'm done with them.").to(s.end()))));
		Box offended = s.set(V_ANSWER, 0).to(s.set(V_APPLY_ANSWER, 1).to(
			s.say(t, "How dare you say that!").to(s.end())));
		Box never = s.say(t, "OK then.").to(s.end());
		s.start(s.pass().to(s.say(t, "What is it, Cupid?").to(
			s.choices(new Box[] { agree, offended }, "They're not right for you.", new Box[] { never }, "Never mind."))));
		return s;
	}

	// ---------------------------------------------------------------------------------------------
	// builder

	static final int HEADER = 0, TEXT = 1, CHOICE = 2, VARIABLE = 3, END = 4;

	static final class Box
	{
		final int type;
		int id = -1;
		final List<Box> links = new ArrayList<>();
		int speaker, var, action, min, max;
		String text = "";
		final List<Box> adds = new ArrayList<>();
		final List<Box> first = new ArrayList<>();

		Box(int type)
		{
			this.type = type;
		}

		/** Appends links, tried in order. */
		Box to(Box... next)
		{
			links.addAll(Arrays.asList(next));
			return this;
		}

		/**
		 * Must match write() byte for byte, since box ids are byte offsets computed from these
		 * sizes.
		 */
		int size()
		{
			// The link count byte plus an s16 per link.
			int n = 1 + 2 * links.size();
			switch (type)
			{
			case HEADER: return n + 3 + 1 + 1 + 2 * first.size() + 1;
			case TEXT: return n + 2 + Text.literal(text).length;
			case CHOICE: return n + 1 + Text.literal(text).length + 1 + 2 * adds.size() + 1 + 1;
			// s16 var, s8 action, s16 min, s16 max.
			case VARIABLE: return n + 7;
			default: return n + 1;
			}
		}

		void write(Pak.Bytes b)
		{
			b.s8(links.size());
			for (Box l : links)
				b.s16(l.id);
			switch (type)
			{
			case HEADER:
				b.bytes(Text.literal("")).bytes(Text.literal("")).bytes(Text.literal(""));
				b.s8(speaker).s8(first.size());
				for (Box f : first)
					b.s16(f.id);
				b.s8(0); // no character list
				break;
			case TEXT:
				b.s8(speaker).s8(0).bytes(Text.literal(text)); // expression 0
				break;
			case CHOICE:
				b.s8(0).bytes(Text.literal(text)).s8(adds.size()); // expression 0
				for (Box a : adds)
					b.s16(a.id);
				b.s8(0).s8(1); // no removals; exclusive, so each menu shows only its own choices
				break;
			case VARIABLE:
				b.s16(var).s8(action).s16(min).s16(max);
				break;
			default:
				b.s8(0);
			}
		}
	}

	static final class Scene
	{
		final List<Box> boxes = new ArrayList<>();
		final Box header;

		Scene(int charac)
		{
			header = add(new Box(HEADER));
			header.speaker = charac;
		}

		private Box add(Box b)
		{
			boxes.add(b);
			return b;
		}

		void start(Box first)
		{
			header.first.add(first);
		}

		/** A line; it waits for FIRE, then follows its links. */
		Box say(int speaker, String text)
		{
			Box b = add(new Box(TEXT));
			b.speaker = speaker;
			b.text = text;
			return b;
		}

		/** One menu of two exclusive choices; each one's links are followed when it is confirmed. */
		Box choices(Box[] firstLinks, String firstText, Box[] secondLinks, String secondText)
		{
			Box a = choice(firstText).to(firstLinks);
			Box b = choice(secondText).to(secondLinks);
			// The second choice is reached through the first one's add list, not linked, so links
			// point only to the first.
			a.adds.add(b);
			return a;
		}

		private Box choice(String text)
		{
			Box b = add(new Box(CHOICE));
			b.text = text;
			return b;
		}

		private Box variable(int var, int action, int min, int max)
		{
			Box b = add(new Box(VARIABLE));
			b.var = var;
			b.action = action;
			b.min = min;
			b.max = max;
			return b;
		}

		/** Sets var to value (action 0 clamps to [value, value]). */
		Box set(int var, int value)
		{
			return variable(var, 0, value, value);
		}

		/** As a link target, passes only if min <= var <= max (action 2); it changes nothing. */
		Box gate(int var, int min, int max)
		{
			return variable(var, 2, min, max);
		}

		/** A box that only passes on to its first passing link (an always-open gate). */
		Box pass()
		{
			// V_FREE with the full s16 range, so the gate always passes.
			return gate(V_FREE, -32768, 32767);
		}

		Box end()
		{
			return add(new Box(END));
		}

		byte[] toBytes()
		{
			int[] limits = new int[7];
			int pos = 0;
			// Boxes are numbered grouped by type so that each type's ids are contiguous and the
			// limits ascend. Every id is set before any box is written, because links write their
			// targets' ids.
			for (int type = HEADER; type <= END; type++)
			{
				for (Box b : boxes)
					if (b.type == type)
					{
						// The id is the byte offset after the 14-byte limit table.
						b.id = pos;
						pos += b.size();
					}
				limits[type] = pos;
			}
			// Limits 5 and 6 equal the end, so no box has those types.
			limits[5] = limits[6] = pos;
			Pak.Bytes b = new Pak.Bytes();
			for (int l : limits)
				b.s16(l);
			// Writes in the same order as the numbering, so each box starts at its id.
			for (int type = HEADER; type <= END; type++)
				for (Box x : boxes)
					if (x.type == type)
						x.write(b);
			return b.toArray();
		}
	}
}
