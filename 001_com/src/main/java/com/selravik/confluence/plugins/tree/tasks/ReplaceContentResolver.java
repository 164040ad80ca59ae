/*
 * Computes the title and body of a copied page from fixed rename and replace settings.
 * resolveNewName applies a literal search and replace to the old title and adds the prefix and
 * suffix, but an entry in newTitles with a matching page id overrides the whole result.
 * resolveNewContentBody parses the body as HTML and replaces text only inside text nodes, so tags
 * and attribute values are left as they were.
 */
package com.selravik.confluence.plugins.tree.tasks;

import com.selravik.confluence.plugins.tree.rest.model.NewTitle;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class ReplaceContentResolver
{
	private final String prefix;
	private final String suffix;
	private final String search;
	private final String replace;
	private final String replaceFrom;
	private final String replaceTo;
	/**
	 * Per-page title overrides, matched by page id in resolveNewName.
	 */
	private final Set<NewTitle> newTitles;

	public ReplaceContentResolver(String prefix, String suffix, String search, String replace, String replaceFrom,
			String replaceTo, Set<NewTitle> newTitles)
	{
		this.prefix = prefix;
		this.suffix = suffix;
		this.search = search;
		this.replace = replace;
		this.replaceFrom = replaceFrom;
		this.replaceTo = replaceTo;
		this.newTitles = newTitles;
	}

	public String resolveNewName(String originalName, long id)
	{
		// Pattern.quote and Matcher.quoteReplacement make both sides literal, so a search of "."
		// matches only dots and a "$" in replace is inserted as is.
		String newName = originalName.replaceAll(Pattern.quote(search), Matcher.quoteReplacement(replace));
		newName = prefix + newName + suffix;

		// The first title whose id matches replaces the prefixed and suffixed name entirely; with
		// no match the computed name is kept.
		for (NewTitle title : newTitles)
		{
			if (title.getId() == id)
			{
				newName = title.getValue();
				break;
			}
		}

		return newName;
	}

	public String resolveNewContentBody(String originalContentBody)
	{
		// Without a replaceFrom value the body is returned untouched and is never parsed.
		if (StringUtils.isEmpty(replaceFrom) || (StringUtils.isEmpty(replaceFrom) && StringUtils.isEmpty(replaceTo)))
		{
			return originalContentBody;
		}
		else
		{
			Document document = Jsoup.parseBodyFragment(originalContentBody);
			// With pretty printing off, serialising the document does not reindent or reflow the
			// original markup.
			document.outputSettings().prettyPrint(false);
			// getAllElements includes body itself and every descendant, and each text node is
			// reached through its own parent exactly once.
			Elements elements = document.body().getAllElements();
			for (Element element : elements)
			{
				List<TextNode> textNodes = element.textNodes();
				for (TextNode textNode : textNodes)
				{
					// The whole text, so newlines and runs of spaces are kept.
					String originalText = textNode.getWholeText();
					if (originalText.contains(replaceFrom))
					{
						// The new text is escaped on output, so markup in replaceTo shows up as
						// literal characters rather than as tags.
						textNode.text(originalText.replace(replaceFrom, replaceTo));
					}
				}
			}
			// The body's inner markup, without the body element's own tags.
			return document.body().html();
		}
	}
}
