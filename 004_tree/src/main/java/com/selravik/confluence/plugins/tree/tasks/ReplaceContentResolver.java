/*
 * Computes the new title and the rewritten storage body of a page that goes to a destination space
 * key. resolveNewName applies a literal search/replace plus prefix and suffix to the old title,
 * unless newTitles holds an explicit title for that page id. resolveNewContentBody parses the body
 * with Jsoup and then runs three passes in order. First it renames ac:link page references through
 * titleMapping. Then it rewrites anchor hrefs using subPagesMap (page id to old title) and
 * newTitles (page id to new title). Last it replaces text in text nodes.
 */
package com.selravik.confluence.plugins.tree.tasks;

import com.selravik.confluence.plugins.tree.rest.model.NewTitle;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class ReplaceContentResolver {
    private final String prefix;
    private final String suffix;

    private final String search;

    private final String replace;

    private final String replaceFrom;

    private final String replaceTo;

    /**
     * Explicit titles keyed by page id; an entry overrides the computed name and supplies the
     * title written into rewritten hrefs.
     */
    private final Set<NewTitle> newTitles;

    /**
     * Page id to current title; links are resolved to an id by matching their title against these
     * values, ignoring case.
     */
    private Map<Long, String> subPagesMap = new HashMap<>();

    /**
     * Old title to new title, used only for ac:link page references and matched exactly.
     */
    private Map<String, String> titleMapping = new HashMap<>();


    public ReplaceContentResolver(String prefix, String suffix, String search, String replace, String replaceFrom, String replaceTo, Set<NewTitle> newTitles, Map<Long, String> subPagesMap, Map<String, String> titleMapping) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.search = search;
        this.replace = replace;
        this.replaceFrom = replaceFrom;
        this.replaceTo = replaceTo;
        this.newTitles = newTitles;
        this.subPagesMap = subPagesMap;
        this.titleMapping = titleMapping;
    }

    public String resolveNewName(String originalName, long id) {
        // Every literal occurrence is replaced, e.g. "Plan A" with search "Plan" and replace
        // "Draft" and prefix "X-" gives "X-Draft A".
        String newName = originalName.replace(search, replace);
        newName = prefix + newName + suffix;

        // The first NewTitle with this id replaces the whole result, prefix and suffix included.
        for (NewTitle title : newTitles) {
            if (title.getId() == id) {
                newName = title.getValue();
                break;
            }
        }
        return newName;
    }

    public String resolveNewContentBody(String originalContentBody, String originalSpaceKey, String destinationSpaceKey) {
        Document document = Jsoup.parseBodyFragment(originalContentBody);
        // Output keeps the markup's whitespace instead of being reformatted.
        document.outputSettings().prettyPrint(false);
        processAcLinks(document);
        processHyperlinks(document, originalSpaceKey, destinationSpaceKey);
        // Text replacement runs last and touches only text nodes, so titles and hrefs set by the
        // earlier passes are not affected by replaceFrom.
        performTextReplacement(document);
        // The body's inner markup, without the body element's own tags.
        return document.body().html();
    }

    public void processAcLinks(Document document) {
        // Colons are escaped for the selector; only ri:page elements that carry a content-title
        // and sit inside an ac:link are found.
        Elements acLinks = document.select("ac\\:link ri\\:page[ri:content-title]");
        for (Element riPage : acLinks) {
            String oldTitle = riPage.attr("ri:content-title");
            // Titles missing from titleMapping are left unchanged.
            if (titleMapping.containsKey(oldTitle)) {
                riPage.attr("ri:content-title", titleMapping.get(oldTitle));
            }
        }
    }

    public void processHyperlinks(Document document, String originalSpaceKey, String destinationSpaceKey) {
        Elements links = document.select("a[href]");
        // The greedy prefix makes group 1 the text after the last slash, stopping at '?' or '#',
        // so ".../display/KEY/My+Page?x=1" yields "My+Page".
        Pattern linkPattern = Pattern.compile(".*/([^/?#]+)");
        for (Element link : links) {
            String href = link.attr("href");
            // Matching is case-insensitive; viewpage links are tested first, then the
            // /spaces/KEY/pages/ID form, and anything else is treated as a title-in-path link.
            if (href.toLowerCase().contains("viewpage.action")) {
                updateViewPageLink(link, href, destinationSpaceKey);
            } else if (href.toLowerCase().matches(".*/spaces/[^/]+/pages/\\d+.*")) {
                updateSpacesPageLink(link, href, destinationSpaceKey, linkPattern);
            } else {
                updateGeneralPageLink(link, href, originalSpaceKey, destinationSpaceKey, linkPattern);
            }
        }
    }

    public void updateViewPageLink(Element link, String href, String destinationSpaceKey) {
        // A missing pageId parameter gives null, and findPageTitle then finds no title, so the
        // link is skipped.
        Long pageId = extractPageId(href);
        String newTitle = findPageTitle(pageId, newTitles);
        String domain = extractDomain(href);
        // newTitle is null when the page id is absent from newTitles, and domain is null for a
        // relative or malformed URL; such a link is left as it is.
        if (newTitle == null || domain == null) {
            return;
        }
        // With domain d, key DST and title "New Page", the result is d + "/display/DST/New+Page",
        // because URLEncoder writes spaces as '+'.
        String newHref = domain + "/display/" + destinationSpaceKey + "/" + URLEncoder.encode(newTitle, StandardCharsets.UTF_8);
        if (!href.equals(newHref)) {
            link.attr("href", newHref);
        }
    }

    public void updateSpacesPageLink(Element link, String href, String destinationSpaceKey, Pattern linkPattern) {
        Matcher matcher = linkPattern.matcher(href);
        if (matcher.find()) {
            String oldTitle;
            try {
                // '+' becomes a space and %XX escapes become characters; a malformed escape throws
                // IllegalArgumentException.
                oldTitle = URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return; // a title that cannot be decoded leaves the link as it is
            }
            // The last path segment is taken as the page title and looked up, ignoring case, in
            // subPagesMap.
            Long pageId = findPageId(oldTitle, subPagesMap);
            if (pageId != null) {
                String newTitle = findPageTitle(pageId, newTitles);
                String domain = extractDomain(href);
                // As for viewpage links: no new title or no absolute URL leaves the link as it is.
                if (newTitle == null || domain == null) {
                    return;
                }
                String newHref = domain + "/display/" + destinationSpaceKey + "/" + URLEncoder.encode(newTitle, StandardCharsets.UTF_8);
                if (!href.equals(newHref)) {
                    link.attr("href", newHref);
                }
            }
        }
    }

    public void updateGeneralPageLink(Element link, String href, String originalSpaceKey, String destinationSpaceKey, Pattern linkPattern) {
        Matcher matcher = linkPattern.matcher(href);
        if (matcher.find()) {
            String oldTitle;
            try {
                oldTitle = URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return; // a title that cannot be decoded leaves the link as it is
            }
            Long pageId = findPageId(oldTitle, subPagesMap);
            if (pageId != null) {
                // Unlike the other two kinds, no domain is needed here, so relative links are
                // rewritten too.
                String newTitle = findPageTitle(pageId, newTitles);
                if (newTitle == null) {
                    return; // no new title for this page leaves the link as it is
                }
                // Plain substring replacement: only the space key's own path segment changes, any
                // other occurrence of the encoded title changes as well, and encoded parentheses
                // are written as plain ones.
                String newHref = href.replace("/" + originalSpaceKey + "/", "/" + destinationSpaceKey + "/")
                        .replace(URLEncoder.encode(oldTitle, StandardCharsets.UTF_8), URLEncoder.encode(newTitle, StandardCharsets.UTF_8))
                        .replace("%28", "(")
                        .replace("%29", ")");
                if (!href.equals(newHref)) {
                    link.attr("href", newHref);
                }
            }
        }
    }

    public void performTextReplacement(Document document) {
        // Both strings must be non-null and non-empty, otherwise no text changes.
        if (StringUtils.isNotEmpty(replaceFrom) && StringUtils.isNotEmpty(replaceTo)) {
            // The text nodes of the body and of every element nested in it are visited; their
            // whole text is read, so newlines and runs of spaces are kept.
            for (Element element : document.body().getAllElements()) {
                for (TextNode textNode : element.textNodes()) {
                    String originalText = textNode.getWholeText();
                    String newText = originalText.replace(replaceFrom, replaceTo);
                    if (!originalText.equals(newText)) {
                        // The node is only written when the replacement changed something.
                        textNode.text(newText);
                    }
                }
            }
        }
    }

    public Long extractPageId(String url) {
        // The query is split on '&' and '='; a parameter without exactly one '=' is skipped, the
        // name matches pageId in any case, and a non-numeric value throws NumberFormatException,
        // which is not caught here.
        for (String param : url.split("\\?")[1].split("&")) {
            String[] keyValue = param.split("=");
            if (keyValue.length == 2 && keyValue[0].equalsIgnoreCase("pageId")) {
                return Long.parseLong(URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    public Long findPageId(String inputTitle, Map<Long, String> pageIdToTitleMap) {
        // The search reads the subPagesMap field rather than the passed map; if two pages share a
        // title ignoring case, which id is returned depends on HashMap iteration order.
        for (Map.Entry<Long, String> entry : subPagesMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(inputTitle)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public String findPageTitle(Long id, Set<NewTitle> newTitles) {
        for (NewTitle newTitle : newTitles) {
            // A null id matches nothing, so the method returns null.
            if (newTitle.getId().equals(id)) {
                return newTitle.getValue();
            }
        }
        return null;
    }

    public String extractDomain(String url) {
        try {
            // A relative href has no protocol, so the constructor throws and the method yields
            // null.
            URL urlObj = new URL(url);
            String protocol = urlObj.getProtocol();
            String host = urlObj.getHost();
            int port = urlObj.getPort();

            if (port == -1) {
                return protocol + "://" + host;
            } else {
                return protocol + "://" + host + ":" + port;
            }
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
