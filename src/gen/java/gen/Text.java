package gen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The strings resource 2048 and Words.dat. String i starts at payload byte i + 1 and must end
 * before the next string in use. Characters are coded in one byte through Words.dat's token table;
 * where that does not fit, runs of up to 31 characters become stored words of two bytes each.
 */
public final class Text
{
	private static final TreeMap<Integer, String> strings = new TreeMap<>();
	private static final String SINGLE;
	static
	{
		StringBuilder s = new StringBuilder("\n\u0001\u0002\u0003");
		for (char c = 32; c < 127; c++)
			s.append(c);
		SINGLE = s.toString();
	}

	public static void put(int index, String text)
	{
		strings.put(index, text);
	}

	/** Reads "index<TAB>text" lines; \n in the text is a line break, # starts a comment line. */
	public static void load(String path) throws IOException
	{
		try (BufferedReader r = new BufferedReader(new FileReader(path, java.nio.charset.StandardCharsets.UTF_8)))
		{
			for (String line; (line = r.readLine()) != null;)
			{
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				int tab = line.indexOf('\t');
				put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1).replace("\\n", "\n"));
			}
		}
	}

	/** Builds the strings payload and Words.dat; returns Words.dat. */
	public static byte[] build()
	{
		List<Integer> ids = new ArrayList<>(strings.keySet());
		Map<Integer, List<String>> plan = new TreeMap<>();
		LinkedHashSet<String> words = new LinkedHashSet<>();
		for (int k = 0; k < ids.size(); k++)
		{
			int id = ids.get(k);
			String s = strings.get(id);
			int budget = k + 1 < ids.size() ? ids.get(k + 1) - id : Integer.MAX_VALUE;
			List<String> parts = new ArrayList<>();
			boolean single = s.chars().allMatch(c -> SINGLE.indexOf(c) >= 0);
			if (single && s.length() + 1 <= budget)
			{
				for (char c : s.toCharArray())
					parts.add(String.valueOf(c));
			}
			else
			{
				for (int i = 0; i < s.length(); i += 31)
				{
					String w = s.substring(i, Math.min(s.length(), i + 31));
					parts.add("\u0000" + w);
					words.add(w);
				}
			}
			plan.put(id, parts);
		}
		// word ids follow the file order: lengths 1..31, each group in first-use order
		Map<String, Integer> wordIds = new TreeMap<>();
		Pak.Bytes dat = new Pak.Bytes();
		byte[] table = new byte[252];
		for (int c = 2; c < 128; c++)
		{
			table[c - 2] = 1;
			table[c + 124] = (byte)(c - 2 < SINGLE.length() ? SINGLE.charAt(c - 2) : ' ');
		}
		dat.bytes(table);
		int next = 0;
		for (int len = 1; len <= 31; len++)
		{
			for (String w : words)
				if (w.length() == len)
				{
					wordIds.put(w, next++);
					dat.bytes(latin1(w));
				}
			dat.s8(0);
		}
		Pak.Bytes payload = new Pak.Bytes();
		payload.s8(0);
		for (Map.Entry<Integer, List<String>> e : plan.entrySet())
		{
			while (payload.size() < e.getKey() + 1)
				payload.s8(0);
			for (String part : e.getValue())
			{
				if (part.charAt(0) == 0)
				{
					int w = wordIds.get(part.substring(1));
					payload.s8(0x80 | w >> 8).s8(w);
				}
				else
					payload.s8(2 + SINGLE.indexOf(part.charAt(0)));
			}
			payload.s8(0);
		}
		Pak.put(2048, Pak.TEXT, payload.toArray());
		return dat.toArray();
	}

	/** A scene or dialog text: characters as literals (01 c), then the terminator. */
	public static byte[] literal(String s)
	{
		Pak.Bytes b = new Pak.Bytes();
		for (byte c : latin1(s))
			b.s8(1).s8(c);
		return b.s8(0).toArray();
	}

	static byte[] latin1(String s)
	{
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
