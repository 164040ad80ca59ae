/* Stand-in host: the web items and web sections the plugin declares, with their conditions. */
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class Web implements DynamicWebInterfaceManager {

    record Item(String key, String section, String label, String link, List<BaseConfluenceCondition> conditions) {
    }

    record Section(String getKey, String getPluginKey, String getLocation, String label,
                   List<BaseConfluenceCondition> conditions) implements WebSectionModuleDescriptor {
    }

    private final List<Item> items = new CopyOnWriteArrayList<>();
    private final List<Section> sections = new CopyOnWriteArrayList<>();

    void add(Item item) {
        items.add(item);
    }

    void add(Section section) {
        sections.add(section);
    }

    @Override
    public List<WebSectionModuleDescriptor> getSections(String location) {
        return sections.stream().filter(section -> section.getLocation().equals(location))
                .map(WebSectionModuleDescriptor.class::cast).toList();
    }

    List<Section> visibleSections(String location, ConfluenceUser user) {
        return sections.stream().filter(section -> section.getLocation().equals(location)
                && passes(section.conditions(), user, null)).toList();
    }

    /**
     * The items of the section whose conditions all pass, with "$page.id" in their links filled in.
     */
    List<Item> visibleItems(String section, ConfluenceUser user, AbstractPage page) {
        // Only the literal text $page.id in a link is filled in here; on the host a web item link
        // is rendered as a Velocity template against the whole context, so any other variable
        // stays as written.
        return items.stream().filter(item -> item.section().equals(section) && passes(item.conditions(), user, page))
                .map(item -> new Item(item.key(), item.section(), item.label(),
                        page == null ? item.link() : item.link().replace("$page.id", page.getIdAsString()), item.conditions()))
                .toList();
    }

    private static boolean passes(List<BaseConfluenceCondition> conditions, ConfluenceUser user, AbstractPage page) {
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("page", page);
        return conditions.stream().allMatch(condition -> condition.shouldDisplay(context));
    }
}
