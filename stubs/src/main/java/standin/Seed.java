/* Stand-in host: reads the seed file (users, groups, spaces with their permissions, pages with their content). */
package standin;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.spaces.Space;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class Seed {
    List<SeedUser> users = List.of();
    List<String> groups = List.of();
    List<SeedSpace> spaces = List.of();
    List<SeedPage> pages = List.of();

    static final class SeedUser {
        String name;
        String fullName;
        String password;
        boolean admin;
        List<String> groups = List.of();
    }

    static final class SeedSpace {
        String key;
        String name;
        /** "user:NAME" or "group:NAME" to space permissions such as VIEWSPACE. */
        Map<String, List<String>> permissions = Map.of();
    }

    static final class SeedPage {
        long id;
        String space;
        String title;
        Long parent;
        Integer position;
        boolean blogPost;
        String body = "";
        List<String> labels = List.of();
        List<SeedComment> comments = List.of();
        List<SeedAttachment> attachments = List.of();
        /** "View" or "Edit" to "user:NAME" or "group:NAME". */
        Map<String, List<String>> restrictions = Map.of();
        Map<String, String> properties = Map.of();
    }

    static final class SeedComment {
        String author;
        String body;
        List<SeedComment> replies = List.of();
    }

    static final class SeedAttachment {
        String name;
        String content;
    }

    static void load(Path file, Directory directory, Permissions permissions, Store store) throws IOException {
        Seed seed;
        try (Reader reader = Files.newBufferedReader(file)) {
            seed = new Gson().fromJson(reader, Seed.class);
        }
        seed.groups.forEach(directory::addGroup);
        for (SeedUser user : seed.users) {
            user.groups.forEach(directory::addGroup);
            directory.addUser(new User(user.name, user.fullName, user.password, user.admin, new HashSet<>(user.groups)));
        }
        for (SeedSpace space : seed.spaces) {
            store.addSpace(new Space(space.key, space.name));
            space.permissions.forEach((subject, granted) -> permissions.grant(space.key, subject, new HashSet<>(granted)));
        }
        for (SeedPage seeded : seed.pages) {
            AbstractPage page = seeded.blogPost ? new BlogPost() : new Page();
            page.setId(seeded.id);
            page.setSpace(store.getSpace(seeded.space));
            page.setTitle(seeded.title);
            page.setBodyAsString(seeded.body);
            if (page instanceof Page p) {
                p.setPosition(seeded.position);
            }
            seeded.labels.forEach(label -> page.getLabels().add(new Label(label)));
            seeded.properties.forEach(page.getProperties()::setStringProperty);
            seeded.attachments.forEach(a -> store.attachmentsOf(page).add(new Store.Attachment(a.name, a.content)));
            seeded.restrictions.forEach((type, subjects) -> subjects.forEach(subject -> page.addPermission(
                    subject.startsWith("user:")
                            ? ContentPermission.createUserPermission(type, directory.getUserByName(subject.substring(5)))
                            : ContentPermission.createGroupPermission(type, subject.substring("group:".length())))));
            store.addPage(page);
            addComments(store, directory, page, null, seeded.comments);
        }
        for (SeedPage seeded : seed.pages) {
            if (seeded.parent != null) {
                store.getPage(seeded.parent).addChild(store.getPage(seeded.id));
            }
        }
        store.sync();
    }

    private static void addComments(Store store, Directory directory, AbstractPage page, Comment parent, List<SeedComment> comments) {
        for (SeedComment seeded : comments) {
            Comment comment = store.addCommentToObject(page, parent, seeded.body);
            comment.setCreator(directory.getUserByName(seeded.author));
            addComments(store, directory, page, comment, seeded.replies);
        }
    }
}
