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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites titles, links and text of copied pages so that they point at the copies in the
 * destination space.
 */
public class ReplaceContentResolver {

    private static final Logger log = LoggerFactory.getLogger(ReplaceContentResolver.class);
    private final String prefix;
    private final String suffix;
    private final String search;
    private final String replace;
    private final String replaceFrom;
    private final String replaceTo;
    private final Set<NewTitle> newTitles;
    private Map<Long, String> subPagesMap = new HashMap<>();
    private Map<String, String> titleMapping = new HashMap<>();

    /**
     * The two maps are kept by reference, so later changes by the caller are seen here.
     */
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
        // Apply the search/replace, then append the prefix and suffix
        String newName = originalName.replace(search, replace);
        // Search/replace runs before the prefix and suffix are added, so the search never matches
        // text inside them.
        newName = prefix + newName + suffix;

        // Check if there's a custom title for this id
        for (NewTitle title : newTitles) {
            // getId() is unboxed here, so a NewTitle with a null id throws a NullPointerException.
            if (title.getId().longValue() == id) {
                newName = title.getValue();
                break;
            }
        }

        return newName;
    }
    
    public String resolveNewContentBody(String originalContentBody, String originalSpaceKey, String destinationSpaceKey) {
        Document document = Jsoup.parseBodyFragment(originalContentBody);
        // Pretty printing is off so the body's whitespace comes back unchanged.
        document.outputSettings().prettyPrint(false);

        // Step 1: Process internal ac:link for ri:page with ri:content-title (internal links)
        processAcLinks(document);

        // Step 2: Update hyperlinks pointing to copied pages
        processHyperlinks(document, originalSpaceKey, destinationSpaceKey);

        // Step 3: Perform text replacement in the document content
        performTextReplacement(document);

        // Final step: Return the modified document as a string, without the body element's own tags
        return document.body().html();
    }

    
    public void processAcLinks(Document document) {
        // Find all ac:link elements with ri:page that have a ri:content-title
        Elements acLinks = document.select("ac\\:link ri\\:page[ri:content-title]");

        for (Element riPage : acLinks) {
            String oldTitle = riPage.attr("ri:content-title");

            if (titleMapping.containsKey(oldTitle)) {
                String newTitle = titleMapping.get(oldTitle);
                riPage.attr("ri:content-title", newTitle);
            }
        }
    }
    
    public void processHyperlinks(Document document, String originalSpaceKey, String destinationSpaceKey) {
        Elements links = document.select("a[href]");
        // Captures the last path segment, without query or fragment; for example
        // "/spaces/A/pages/42/My+Page" gives "My+Page".
        Pattern linkPattern = Pattern.compile(".*/([^/?#]+)");

        for (Element link : links) {
            String href = link.attr("href");

            // Handle viewpage.action links
            if (href.toLowerCase().contains("viewpage.action")) {
                updateViewPageLink(link, href, destinationSpaceKey);
                continue;
            }

            // Handle /spaces/.../pages/<id> links
            if (href.toLowerCase().matches(".*/spaces/[^/]+/pages/\\d+.*")) {
                updateSpacesPageLink(link, href, destinationSpaceKey, linkPattern);
                continue;
            }

            // Handle other general page links
            updateGeneralPageLink(link, href, originalSpaceKey, destinationSpaceKey, linkPattern);
        }
    }

    public void updateViewPageLink(Element link, String href, String destinationSpaceKey) {
        // Check if the necessary parameters are null to avoid NullPointerException
        if (link == null || href == null || destinationSpaceKey == null) {
            return; // Cannot process further if any parameter is null
        }

        // Extract page ID from the viewpage.action link
        Long pageId = extractPageId(href, log);
        if (pageId == null) {
            return; // Return if no pageId found
        }

        // Find the page title based on the ID from the newTitles set
        String newTitle = findPageTitle(pageId, newTitles);
        if (newTitle == null) {
            return; // Return if no matching title is found
        }

        // Extract the domain (protocol + host) from the original href
        String domain = extractDomain(href);
        if (domain == null) {
            return; // Return if the domain could not be extracted
        }

        // Generate new href
        String newHref = domain + "/display/" + destinationSpaceKey + "/" + URLEncoder.encode(newTitle, StandardCharsets.UTF_8);

        // Update href if it has changed
        if (!href.equals(newHref)) {
            link.attr("href", newHref);
        }
    }


    public void updateSpacesPageLink(Element link, String href, String destinationSpaceKey, Pattern linkPattern) {
        Matcher matcher = linkPattern.matcher(href);
        if (matcher.find()) {
            String oldTitle;
            try {
                oldTitle = URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return; // As in the general branch, a title that cannot be decoded leaves the link as it is
            }
            // The last segment is treated as a title; a bare numeric id matches only if some page
            // has that number as its title.
            Long pageId = findPageId(oldTitle, subPagesMap);
            if (pageId != null) {
                String newTitle = findPageTitle(pageId, this.newTitles);
                if (newTitle == null) {
                    return;
                }

                // Generate the replacement href for the updated page title
                String domain = extractDomain(href);
                if (domain == null) {
                    return;
                }
                String newHref = domain + "/display/" + destinationSpaceKey + "/" + URLEncoder.encode(newTitle, StandardCharsets.UTF_8);

                // Update href if changed
                if (!href.equals(newHref)) {
                    link.attr("href", newHref);
                }
            }
        }
    }

    public void updateGeneralPageLink(Element link, String href, String originalSpaceKey, String destinationSpaceKey, Pattern linkPattern) {
        // Blank space keys would make the String.replace below match everywhere or do nothing, so
        // they stop the method here.
        if (link == null || StringUtils.isBlank(href) || StringUtils.isAnyBlank(originalSpaceKey, destinationSpaceKey) || linkPattern == null) {
            return; // Early return if any essential variables are null or empty
        }

        Matcher matcher = linkPattern.matcher(href);
        if (matcher.find()) {
            String oldTitle;
            try {
                oldTitle = URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return; // Return if the pattern matches but cannot decode the title
            }

            if (StringUtils.isBlank(oldTitle)) {
                return; // Return if decoded title is empty
            }

            Long pageId = findPageId(oldTitle, subPagesMap);
            if (pageId == null) {
                return; // Early return if no pageId found
            }

            String newTitle = findPageTitle(pageId, this.newTitles);
            if (StringUtils.isBlank(newTitle)) {
                return; // Early return if no matching newTitle found
            }

            // Generate the new href with updated space key and page title; only the space key's own
            // path segment changes, and encoded parentheses are written as plain ones
            String newHref = href.replace("/" + originalSpaceKey + "/", "/" + destinationSpaceKey + "/")
                                 .replace(URLEncoder.encode(oldTitle, StandardCharsets.UTF_8),
                                          URLEncoder.encode(newTitle, StandardCharsets.UTF_8))
                                 .replace("%28", "(").replace("%29", ")");

            // Update the href only if the original and the new are different
            if (!href.equals(newHref)) {
                link.attr("href", newHref);
            }
        }
    }


    public void performTextReplacement(Document document) {
        // Check if replaceFrom is not null/empty and replaceTo is not null
        if (StringUtils.isNotEmpty(this.replaceFrom) && this.replaceTo != null) {
            Elements allElements = document.body().getAllElements();

            for (Element element : allElements) {
                // Iterate over the text nodes and apply the replacement
                for (TextNode textNode : element.textNodes()) {
                    // The whole text, so the node's newlines and runs of spaces are kept
                    String originalText = textNode.getWholeText();

                    // Ensure originalText is not null before proceeding
                    if (originalText != null) {
                        String newText = originalText.replace(this.replaceFrom, this.replaceTo);

                        // Update the text only if it has changed
                        if (!originalText.equals(newText)) {
                            textNode.text(newText);
                        }
                    }
                }
            }
        }
    }




    // Method to extract the value of 'pageId' from a URL, trimming fragments if present
    public Long extractPageId(String url, Logger log) {
        try {
            if (url == null || !url.contains("?")) {
                return null;
            }
            
            String[] urlParts = url.split("\\?", 2);
            if (urlParts.length < 2) {
                return null;
            }

            String queryString = urlParts[1];
            String[] params = queryString.split("&");

            for (String param : params) {
                String[] keyValue = param.split("=", 2);
                // Only the first pageId parameter counts, and the key is compared ignoring case.
                if (keyValue.length == 2 && keyValue[0].equalsIgnoreCase("pageId")) {
                    String decodedValue = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                    // Anything after '#' is removed, so "pageId=42#x" gives 42.
                    String pageIdPart = decodedValue.split("#")[0];
                    return Long.parseLong(pageIdPart);
                }
            }

            return null;
        } catch (NumberFormatException e) {
            log.error("Invalid 'pageId' format in URL: " + url + " - " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            log.error("Malformed URL encoding in URL: " + url + " - " + e.getMessage());
            return null;
        }
    }



    // Method to find a pageId based on the given page title
    public Long findPageId(String inputTitle, Map<Long, String> pageIdToTitleMap) {
        for (Map.Entry<Long, String> entry : subPagesMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(inputTitle)) {  // Case-insensitive comparison
                return entry.getKey();
            }
        }
        return null;
    }

    public String findPageTitle(Long id, Set<NewTitle> newTitles) {
        for (NewTitle newTitle : newTitles) {
            // Boxed equals, so a Long id matches only a NewTitle id equal in value; a null id
            // throws.
            if (newTitle.getId().equals(id)) {
                return newTitle.getValue();
            }
        }
        return null;
    }

    public  String extractDomain(String url) {
        try {
            URL urlObj = new URL(url);
            String protocol = urlObj.getProtocol();
            String host = urlObj.getHost();
            int port = urlObj.getPort();

            // Include the port if it's explicitly set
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
