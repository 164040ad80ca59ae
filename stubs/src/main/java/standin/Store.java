/* Stand-in host: spaces and pages in memory, each save, move and trash written through to the CONTENT table. */
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.persistence.ContentPermissionDao;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.persistence.dao.ContentPermissionSetDao;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class Store implements PageManager, SpaceManager, LabelManager, AttachmentManager, CommentManager,
        ContentPermissionDao, ContentPermissionSetDao {

    record Attachment(String fileName, String content) {
    }

    private final Db db;
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();
    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();
    private final Map<Long, List<Attachment>> attachments = new ConcurrentHashMap<>();
    private final Map<Long, String> written = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private Permissions permissions;

    Store(Db db) {
        this.db = db;
        db.update("CREATE TABLE CONTENT (CONTENTID BIGINT PRIMARY KEY, CONTENTTYPE VARCHAR(32) NOT NULL, "
                + "TITLE VARCHAR(255), PARENTID BIGINT, CONTENT_STATUS VARCHAR(32) NOT NULL)");
        db.onWork(this::sync);
    }

    void usePermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    void addSpace(Space space) {
        spaces.put(space.getKey(), space);
    }

    /**
     * Adds a page of the seed under its own id; later pages get ids above every id seen.
     */
    void addPage(AbstractPage page) {
        pages.put(page.getId(), page);
        ids.accumulateAndGet(page.getId(), Math::max);
    }

    AbstractPage content(long id) {
        return pages.get(id);
    }

    List<AbstractPage> pagesOf(Space space) {
        return pages.values().stream().filter(page -> page.getSpace() == space).toList();
    }

    List<Attachment> attachmentsOf(ContentEntityObject content) {
        return attachments.computeIfAbsent(content.getId(), id -> new CopyOnWriteArrayList<>());
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    /**
     * Writes every page whose row changed since it was last written. The pages in memory are not
     * rolled back with a transaction, so neither are their rows: each write commits at once.
     */
    synchronized void sync() {
        try (Connection connection = db.connection(); PreparedStatement merge = connection.prepareStatement("MERGE INTO CONTENT "
                + "(CONTENTID, CONTENTTYPE, TITLE, PARENTID, CONTENT_STATUS) KEY (CONTENTID) VALUES (?, ?, ?, ?, ?)")) {
            for (AbstractPage page : pages.values()) {
                Long parentId = page instanceof Page p && p.getParent() != null ? p.getParent().getId() : null;
                String type = page instanceof BlogPost ? "BLOGPOST" : "PAGE";
                String row = type + "|" + page.getTitle() + "|" + parentId + "|" + page.getContentStatus();
                if (row.equals(written.get(page.getId()))) {
                    continue;
                }
                merge.setLong(1, page.getId());
                merge.setString(2, type);
                merge.setString(3, page.getTitle());
                merge.setObject(4, parentId);
                merge.setString(5, page.getContentStatus());
                merge.executeUpdate();
                written.put(page.getId(), row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Page getPage(long id) {
        return pages.get(id) instanceof Page page ? page : null;
    }

    @Override
    public void saveContentEntity(ContentEntityObject content, DefaultSaveContext saveContext) {
        if (!(content instanceof AbstractPage page)) {
            throw new IllegalArgumentException("Only pages and blog posts are saved here: " + content);
        }
        if (page.getId() == 0) {
            page.setId(nextId());
        }
        if (page.getCreationDate() == null) {
            page.setCreationDate(new Date());
        }
        pages.put(page.getId(), page);
        sync();
    }

    @Override
    public void updatePageInAncestorCollections(Page page, Page parent) {
        if (parent != null) {
            parent.addChild(page);
        }
        sync();
    }

    /**
     * The page keeps its id and parent, so getPage still finds it, but it leaves its parent's
     * children and descendant queries stop finding it.
     */
    @Override
    public void trashPage(AbstractPage page, DefaultDeleteContext deleteContext) {
        page.setContentStatus("deleted");
        if (page instanceof Page p && p.getParent() != null) {
            p.getParent().removeChild(p);
        }
        sync();
    }

    @Override
    public List<Long> getDescendantIds(Page page) {
        List<Long> descendants = new ArrayList<>();
        for (Page child : page.getChildren()) {
            descendants.add(child.getId());
            descendants.addAll(getDescendantIds(child));
        }
        return descendants;
    }

    @Override
    public void saveNewVersion(Page page, Modification<Page> modification) {
        modification.modify(page);
        page.setVersion(page.getVersion() + 1);
        page.setLastModificationDate(new Date());
        sync();
    }

    @Override
    public ListBuilder<Space> getSpaces(SpacesQuery query) {
        List<Space> found = spaces.values().stream()
                .filter(space -> permissions.hasPermission(query.getPermissionType(), space, query.getUser()))
                .sorted((a, b) -> a.getKey().compareTo(b.getKey()))
                .toList();
        return new ListBuilder<>() {
            @Override
            public int getAvailableSize() {
                return found.size();
            }

            @Override
            public List<Space> getRange(int start, int end) {
                return found.subList(Math.min(start, found.size()), Math.min(end + 1, found.size()));
            }
        };
    }

    @Override
    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    @Override
    public void addLabel(ContentEntityObject content, Label label) {
        List<Label> labels = ((AbstractPage) content).getLabels();
        if (!labels.contains(label)) {
            labels.add(label);
        }
    }

    /**
     * The destination shares the very same attachment records as the source; Confluence copies
     * each attachment into a new one belonging to the destination.
     */
    @Override
    public void copyAttachments(ContentEntityObject source, ContentEntityObject destination) {
        attachmentsOf(destination).addAll(attachmentsOf(source));
    }

    /**
     * The comment is kept only in the page's comment list and its parent's children, and no event
     * is published, whereas Confluence publishes one when a comment is created.
     */
    @Override
    public Comment addCommentToObject(ContentEntityObject content, Comment parent, String body) {
        Comment comment = new Comment();
        comment.setId(nextId());
        comment.setBodyAsString(body);
        comment.setCreator(AuthenticatedUserThreadLocal.get());
        comment.setCreationDate(new Date());
        comment.setContainer(content);
        comment.setParent(parent);
        if (parent != null) {
            parent.getChildren().add(comment);
        }
        ((AbstractPage) content).getComments().add(comment);
        return comment;
    }

    /**
     * Only checks that the owner is stored content; nothing is written, since the restriction
     * lives on the page object in memory, whereas the Confluence DAO persists it.
     */
    @Override
    public void save(ContentPermissionSet permissionSet) {
        ContentEntityObject owner = permissionSet.getOwningContent();
        if (owner == null || pages.get(owner.getId()) != owner) {
            throw new IllegalStateException("A restriction is saved only for saved content: " + owner);
        }
    }

    @Override
    public void save(ContentPermission permission) {
        if (permission.getOwningSet() == null) {
            throw new IllegalStateException("A permission is saved only within a restriction");
        }
        save(permission.getOwningSet());
    }
}
