package gaml.compiler.ui.wizards.species;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Editable documentation header of a model, written in the canonical comment shape:
 *
 * <pre>
 * / **
 *  * Name: model_name
 *  * free text...
 *  * Author: ...
 *  * Tags: ...
 *  * /
 * </pre>
 *
 * Only the author / tags values are read from marker lines; every other line is kept as free text.
 */
public record ModelDocumentation(String author, String tags, String documentation) {

	public static final ModelDocumentation EMPTY = new ModelDocumentation("", "", "");

	/**
	 * All three parts are non-null; an absent value is an empty string, as in EMPTY.
	 */
	public ModelDocumentation {
		Objects.requireNonNull(author);
		Objects.requireNonNull(tags);
		Objects.requireNonNull(documentation);
	}

	public boolean isEmpty() { return author.isBlank() && tags.isBlank() && documentation.isBlank(); }

	/** The canonical comment written back for these values. */
	public String comment(final String name, final String newline) {
		final StringBuilder comment = new StringBuilder("/**").append(newline);
		comment.append("* Name: ").append(escape(name)).append(newline);
		// Without the guard, a blank documentation would split into one empty string and write a
		// stray "* " line.
		for (final String line : documentation.strip().split("\\R", -1))
			if (!documentation.isBlank()) comment.append("* ").append(escape(line.stripTrailing())).append(newline);
		comment.append("* Author: ").append(escape(author.strip())).append(newline);
		comment.append("* Tags: ").append(escape(tags.strip())).append(newline);
		return comment.append("*/").toString();
	}

	/** Reads a block comment written by {@link #comment}; returns {@code null} when it is not a documentation header. */
	public static ModelDocumentation parse(final String block) {
		if (block == null || !block.startsWith("/*") || !block.endsWith("*/") || block.length() < 4) return null;
		final String body = block.substring(block.startsWith("/**") && block.length() >= 5 ? 3 : 2, block.length() - 2);
		var documented = false;
		var author = "";
		var tags = "";
		final List<String> text = new ArrayList<>();
		for (String line : body.split("\\R", -1)) {
			line = line.strip();
			if (line.startsWith("*")) line = line.substring(1);
			if (line.startsWith(" ")) line = line.substring(1);
			line = line.stripTrailing().replace("* /", "*/");
			final String lower = line.toLowerCase(Locale.ROOT);
			// The name value is discarded; the line only marks the block as a header, since
			// comment() takes the name from its caller.
			if (lower.startsWith("name:")) documented = true;
			else if (lower.startsWith("author:")) {
				documented = true;
				// 7 is the length of "author:"; the prefix match ignores case, but the value keeps
				// its own case.
				author = line.substring(7).strip();
			} else if (lower.startsWith("tags:")) {
				documented = true;
				tags = line.substring(5).strip();
			} else {
				text.add(line);
			}
		}
		// A block comment with no Name, Author or Tags line is not a header.
		if (!documented) return null;
		while (!text.isEmpty() && text.getFirst().isBlank()) text.removeFirst();
		while (!text.isEmpty() && text.getLast().isBlank()) text.removeLast();
		return new ModelDocumentation(author, tags, String.join("\n", text));
	}

	/**
	 * Reads this file's own header, {@link #EMPTY} when there is none. Leading comments that are not documentation
	 * headers, as well as line comments, are skipped.
	 */
	public static ModelDocumentation read(final String text) {
		final int[] header = headerRange(text);
		return header == null ? EMPTY : parse(text.substring(header[0], header[1]));
	}

	/**
	 * The region of the last leading comment that is a documentation header, from its {@code /} {@code *} to the
	 * end of its {@code *} {@code /}; {@code null} when no leading comment is a documentation header.
	 */
	static int[] headerRange(final String source) {
		int[] header = null;
		final var length = source.length();
		var i = 0;
		scan: while (i < length) {
			final var c = source.charAt(i);
			if (Character.isWhitespace(c)) i++;
			else if (source.startsWith("//", i))
				while (i < length && source.charAt(i) != '\n' && source.charAt(i) != '\r') i++;
			else if (source.startsWith("/*", i)) {
				final var end = source.indexOf("*/", i + 2);
				// An unterminated block comment ends the scan, keeping any header found before it.
				if (end < 0) break scan;
				final var block = source.substring(i, end + 2);
				// A later header replaces an earlier one, so the last one before code wins.
				if (parse(block) != null) header = new int[] { i, end + 2 };
				i = end + 2;
			} else break scan;
		}
		return header;
	}

	private static String escape(final String value) { return value.replace("*/", "* /"); }
}
