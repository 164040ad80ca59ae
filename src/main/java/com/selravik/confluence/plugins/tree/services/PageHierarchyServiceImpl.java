/*
 * Copies and deletes Confluence page trees as long-running tasks, and reports progress, failure
 * and completion on the task's progress meter. A copy runs depth-first through copyHierarchy,
 * createCopyOfPage and savePage. Each page is rebuilt from its latest body and saved under its new
 * parent, then gets the extra content the options ask for, and a map from original-page key to new
 * page id is collected. processLinks must run after the copy finishes: it walks that map and
 * rewrites ri:page link elements in each copied body so that links into the copied tree reach the
 * new pages. Progress is split 99% for copying and 1% for relinking. deleteHierarchy trashes a
 * tree from the leaves upward, and pages the user may not delete are moved up to the parent of a
 * page that is trashed.
 */
package com.selravik.confluence.plugins.tree.services;

import com.atlassian.confluence.content.ContentProperty;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.persistence.ContentPermissionDao;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.links.OutgoingLink;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.persistence.dao.ContentPermissionSetDao;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.selravik.confluence.plugins.tree.Util;
import com.selravik.confluence.plugins.tree.tasks.CopyPageTreeDTO;
import com.selravik.confluence.plugins.tree.tasks.CopyPageTreeEntry;
import com.selravik.confluence.plugins.tree.tasks.CopyPageTreeTask;
import com.selravik.confluence.plugins.tree.tasks.DeletePageTreeTask;
import com.selravik.confluence.plugins.tree.tasks.PageCopyOptions;
import com.selravik.confluence.plugins.tree.tasks.PageDeleteOptions;
import com.selravik.confluence.plugins.tree.tasks.ReplaceContentResolver;
import com.selravik.confluence.plugins.tree.tasks.TaskStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-run state of its own; the task is looked up by id from the LongRunningTaskManager
 * each time, and per-run data travels in the CopyPageTreeDTO and the options builder passed in.
 */
public class PageHierarchyServiceImpl implements PageHierarchyService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PageHierarchyServiceImpl.class);
    /**
     * The two weights add up to 1, so the copy step reports 0 to 99 percent and the relink step
     * reports 99 to 100 percent of the whole task.
     */
    private static final float RELATIVE_ELAPSED_TIME_FOR_TASK_COPY_STEP_1_OF_2 = .99f;
    private static final float RELATIVE_ELAPSED_TIME_FOR_TASK_RELINK_STEP_2_OF_2 = .01f;
    
    /**
     * Attribute names on ri:page elements in the storage-format body, read and rewritten by
     * processLinks and resetAttributeValue.
     */
    private final static String RI_SPACE_KEY_ATTR = "ri:space-key";
    private final static String RI_CONTENT_TITLE_ATTR = "ri:content-title";
    
    private final ContentPermissionDao contentPermissionDao;
    private final ContentPermissionSetDao contentPermissionSetDao;
    private final ContentPermissionValidator contentPermissionValidator;
    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final LabelManager labelManager;
    private final LongRunningTaskManager longRunningTaskManager;
    private final CommentManager commentManager;
    private final UsersService usersService ;
	private final I18nResolver i18nResolver;

    
    public PageHierarchyServiceImpl(ContentPermissionDao contentPermissionDao,
			ContentPermissionSetDao contentPermissionSetDao,
			ContentPermissionValidator contentPermissionValidator,
			PageManager pageManager, AttachmentManager attachmentManager,
			LabelManager labelManager, LongRunningTaskManager longRunningTaskManager,
			CommentManager commentManager, UsersService usersService,
			I18nResolver i18nResolver) {
		super();
		this.contentPermissionDao = contentPermissionDao;
		this.contentPermissionSetDao = contentPermissionSetDao;
		this.contentPermissionValidator = contentPermissionValidator;
		this.pageManager = pageManager;
		this.attachmentManager = attachmentManager;
		this.labelManager = labelManager;
		this.longRunningTaskManager = longRunningTaskManager;
		this.commentManager = commentManager;
		this.usersService = usersService;
		this.i18nResolver = i18nResolver;
	}

    
    /**
     * Copies originalPage and all its non-deselected descendants under destinationPage and returns
     * the map of original-page keys to new ids. If the root is deselected or cannot be copied, the
     * map is empty. The total is read once and passed down so every savePage computes its
     * percentage against the same figure.
     */
    @Override
    public Map<String, Long> copyHierarchy(PageCopyOptions.Builder pageCopyOptionsBuilder, CopyPageTreeDTO copyPageTreeDTO, Page originalPage, Page destinationPage) {
    	PageCopyOptions pageCopyOptions = pageCopyOptionsBuilder.build();
        final int totalPages = pageCopyOptions.getTotalNumberOfPages();
        return createCopyOfPage(pageCopyOptionsBuilder, copyPageTreeDTO, originalPage, destinationPage, totalPages);
    }

    /**
     * Copies only the given page: savePage gets a null map, so no children are copied and the
     * copy's URL path is recorded on the builder as the new parent path. processLinks later
     * reports that path in the finished status.
     */
    @Override
    public Page copyRootPage(PageCopyOptions.Builder pageCopyOptionsBuilder, CopyPageTreeDTO copyPageTreeDTO, Page originalPage, Page destinationPage) {
        final int totalPages = pageCopyOptionsBuilder.build().getTotalNumberOfPages();
        return savePage(pageCopyOptionsBuilder, copyPageTreeDTO, originalPage, destinationPage, null, totalPages);
    }

    /**
     * Returns a fresh map for this subtree; a null page or one whose id is in the deselected set
     * yields an empty map and nothing is copied.
     */
    private Map<String, Long> createCopyOfPage(PageCopyOptions.Builder pageCopyOptionsBuilder, CopyPageTreeDTO copyPageTreeDTO, Page originalPage, Page destinationPage, int totalPages) {
    	PageCopyOptions pageCopyOptions = pageCopyOptionsBuilder.build();
        final Map<String, Long> mapOfOrigPageTitleToNewPageIds = new HashMap<String, Long>();
        if (originalPage != null) {
            final long pageId = originalPage.getId();
            final Set<Long> deselectedPageIds = pageCopyOptions.getDeselectedPageIds();
            // The same deselected set receives each new copy's id in savePage, so a copy that
            // appears among an original's children is not copied again.
            if (!deselectedPageIds.contains(pageId)) {
            	savePage(pageCopyOptionsBuilder, copyPageTreeDTO, originalPage, destinationPage, mapOfOrigPageTitleToNewPageIds, totalPages);
            }
        }
        return mapOfOrigPageTitleToNewPageIds;
    }
    
    /**
     * Returns the unsaved-then-saved copy, or null when the validator refuses the copy. With a
     * non-null map the whole subtree is copied recursively; with null only this page is copied.
     */
    private Page savePage(PageCopyOptions.Builder pageCopyOptionsBuilder, CopyPageTreeDTO copyPageTreeDTO, Page originalPage, Page destinationPage, Map<String, Long> mapOfOrigPageTitleToNewPageIds, int totalPages) {
    	PageCopyOptions pageCopyOptions = pageCopyOptionsBuilder.build();
        final ConfluenceUser currentUser = pageCopyOptions.getUser();
        Page copy = null;
        // A page that fails this check is skipped along with its whole subtree, because the
        // recursion into children happens only inside this branch.
        if (contentPermissionValidator.canPageBeCopied(originalPage, destinationPage, currentUser)) {
            LOGGER.debug("Copy Page Tree: copying page {}", originalPage.getId());
            copy = copyLatestVersion(originalPage, destinationPage, pageCopyOptionsBuilder);

            /* keep a record of the copied page */
            copyPageTreeDTO.addOriginalPage(new CopyPageTreeEntry(originalPage));
            // Attaches the copy to its new parent in memory before it is saved; the copy already
            // points to the parent through setParentPage.
            destinationPage.addChild(copy);

            final LongRunningTaskId longRunningTaskId = pageCopyOptions.getLongRunningTaskId();
            final CopyPageTreeTask task = (CopyPageTreeTask)longRunningTaskManager.getLongRunningTask(currentUser, longRunningTaskId);
            // The count lives on the task's meter, so it keeps growing across the whole recursion
            // and is raised before the save, even if the save then fails.
            int currentPages = task.getProgressMeter().getCurrentCount();
            task.getProgressMeter().setCurrentCount(++currentPages);
            // For example, with 10 pages in total the 5th copied page gives a raw 50%, weighted to
            // 49.5 and truncated to 49.
            final int overallPercentageComplete = getOverallPercentCompleteForCopyTaskStep1Copy(currentPages, totalPages);
            task.getProgressMeter().setPercentage(overallPercentageComplete);

            LOGGER.debug("Copy Page Tree: copying {} of {} pages", currentPages, totalPages);

            try {

                // Saving comes first, and the ancestor update and extra content follow, so these
                // steps work on the persisted copy.
                pageManager.saveContentEntity(copy, DefaultSaveContext.DEFAULT);

                /* update the ancestor collections of the new page */
                pageManager.updatePageInAncestorCollections(copy, copy.getParent());

                // Permissions, comments, attachments, labels and properties are added only after
                // the page and its ancestors are stored.
                copyAdditionalContent(pageCopyOptionsBuilder, originalPage, copy);

                final Set<Long> deselectedPageIds = pageCopyOptions.getDeselectedPageIds();
                // Marks the copy as deselected so later traversal over children never treats it as
                // an original to copy.
                deselectedPageIds.add(copy.getId());

                /* if we need to save links, store the list of links that need to be fixed later */
                if (mapOfOrigPageTitleToNewPageIds != null) {
                	// The key is derived from the original page, and processLinks rebuilds the
                	// same key from a link's space key and title to find the new id.
                	final String mapKey = CopyPageTreeDTO.getKeyForMapOfOrigPageTitleToNewPageIds(originalPage);
                    mapOfOrigPageTitleToNewPageIds.put(mapKey, copy.getId());

                    /* copy child pages */
                    for (Page page : originalPage.getChildren()) {
                        // Children are copied in the order getChildren returns them, each under
                        // the new copy, and their maps are merged into this one; a duplicate key
                        // keeps the value merged last.
                        mapOfOrigPageTitleToNewPageIds.putAll(createCopyOfPage(pageCopyOptionsBuilder, copyPageTreeDTO, page, copy, totalPages));
                    }
                } else {
                    // Root-only copy: records where the copied tree now lives so the finished
                    // status can point to it.
                    pageCopyOptionsBuilder.withNewParentPath(copy.getUrlPath());
                }
            } catch (Exception e) {
                LOGGER.error("Copy Page Tree: Error saving page", e);
                /* Report the exception message back to the user if there is one,
                otherwise just report back to the user that there was an error. */
                final String errMsg;
                // A null or empty exception message falls back to a localized generic text in the
                // current user's locale.
                if (!StringUtils.isEmpty(e.getMessage())) {
                    errMsg = e.getMessage();
                } else {
                	Locale locale = usersService.getUserLocale();
                    errMsg = i18nResolver.getText(locale, "copypagetree.error.saving.page");
                }
                // The status is the FAILED i18n key and the message joined by a comma, the same
                // format used for failures in deleteHierarchy.
                task.getProgressMeter().setStatus(TaskStatus.FAILED.getI18nKey() + "," + errMsg);
                task.getProgressMeter().setCompletedSuccessfully(false);
                task.getProgressMeter().setPercentage(100);
                // The meter is marked failed and finished at 100% before rethrowing; the method
                // declares no checked exceptions, so only unchecked ones can reach this point.
                throw e;
            }
        }
        else {
            // The id is printed as "null" when no original page was given.
            LOGGER.info("Copy Page Tree: page {} cannot be copied (permissions)", originalPage != null ? originalPage.getId() : "null" );
        }
        return copy;
    }

    /**
     * Builds a new, unsaved Page from the original's current title and body only. Title and body
     * pass through the ReplaceContentResolver, which also gets both space keys for the body.
     * Position and last-modification date are carried over from the original.
     */
    private Page copyLatestVersion(final Page originalPage, final Page destinationPage, PageCopyOptions.Builder pageCopyOptionsBuilder) {
        final PageCopyOptions pageCopyOptions = pageCopyOptionsBuilder.build();
        Page copy = new Page();
        copy.setPosition(originalPage.getPosition());
        copy.setLastModificationDate(originalPage.getLastModificationDate());

        final ReplaceContentResolver replaceContentResolver = pageCopyOptions.getReplaceContentResolver();
        final String newPageTitle = replaceContentResolver.resolveNewName(originalPage.getTitle(), originalPage.getId());
        final String newContentBody = replaceContentResolver.resolveNewContentBody(originalPage.getBodyAsString(), originalPage.getSpace().getKey(), destinationPage.getSpace().getKey());

        // The creation date is cleared and the creator is the user running the copy, not the
        // original author.
        copy.setCreationDate(null);	
        copy.setCreator(pageCopyOptions.getUser());   

        copy.setSpace(destinationPage.getSpace());
        copy.setParentPage(destinationPage);
        copy.setTitle(newPageTitle);
        copy.setBodyAsString(newContentBody);

        return copy;
    }
    

    /**
     * Each kind of content is copied only when its option is set, and comments and attachments
     * also need the validator's approval on the new page.
     */
    private void copyAdditionalContent(PageCopyOptions.Builder pageCopyOptionsBuilder, Page originalPage, Page newPage) {
    	
    	// Check for null Permissions for View and Edit, and copy if found to be NPE safe
    	
    	PageCopyOptions pageCopyOptions = pageCopyOptionsBuilder.build();
    	
    	final ConfluenceUser user = pageCopyOptions.getUser();

        if (pageCopyOptions.shouldCopyPermissions()) {
        	LOGGER.debug("Copy Page Tree: copying permissions for page: {}", originalPage.getId());

            // Only the "View" and "Edit" permission sets are copied; either may be null and is
            // then skipped.
            ContentPermissionSet permissionSet = originalPage.getContentPermissionSet("View");
            copyContentPermissionSet(permissionSet, newPage);

            permissionSet = originalPage.getContentPermissionSet("Edit");
            copyContentPermissionSet(permissionSet, newPage);
        }
        // Comments are copied from the top-level ones down, with null as the parent of the first
        // level.
        if (pageCopyOptions.shouldCopyComments() && contentPermissionValidator.canCommentsBeCopied(newPage, user)) {
            LOGGER.debug("Copy Page Tree: copying comments for page: {}", originalPage.getId());

            List<Comment> comments = originalPage.getTopLevelComments();
            copyComments(comments, newPage, null);
        }
        if (pageCopyOptions.shouldCopyAttachments() && contentPermissionValidator.canAttachmentBeCopied(newPage, user)) {

            LOGGER.debug("Copy Page Tree: copying attachments for page: {}", originalPage.getId());

            copyAttachments(originalPage, newPage);
        }
        if (pageCopyOptions.shouldCopyLabels()) {
            LOGGER.debug("Copy Page Tree: copying labels for page: {}", originalPage.getId());

            copyLabels(originalPage, newPage);
        }
        if (pageCopyOptions.shouldCopyProperties()) {
            LOGGER.debug("Copy Page Tree: copying page properties for page: {}", originalPage.getId());

            copyContentProperties(originalPage, newPage);
        }
	}
    
    /**
     * Recreates each permission in the set on the target as a new user or group permission of the
     * same type. It then stores the permission's owning set and the permission itself through
     * whichever save method the DAO class exposes. A null set does nothing.
     */
    private void copyContentPermissionSet(ContentPermissionSet permissionSet, Page target) {
        if (permissionSet != null) {
            for (ContentPermission contentPermission : permissionSet) {
                ContentPermission newPermission;
                if (contentPermission.isUserPermission()) {
                    newPermission = ContentPermission.createUserPermission(contentPermission.getType(), contentPermission.getUserSubject());

                }
                else {
                    newPermission = ContentPermission.createGroupPermission(contentPermission.getType(), contentPermission.getGroupName());
                }
                target.addPermission(newPermission);

                // The owning set is taken from the new permission after addPermission, so it is
                // the target page's set that gets saved.
                ContentPermissionSet set = newPermission.getOwningSet();
                
                try {
                    // The signature of the save method differs between Confluence versions, so it is looked up by reflection.
                    // We first try save(ContentPermissionSet); if that fails, we try save(EntityObject). If that fails too, fail on that.
                    Method saveMethod = contentPermissionSetDao.getClass().getMethod("save", ContentPermissionSet.class);
                    saveMethod.invoke(contentPermissionSetDao, set);
                } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                    try {
                        LOGGER.debug("contentPermissionSetDao has no save(ContentPermissionSet) method, will try save(EntityObject");

                        Method saveMethod = contentPermissionSetDao.getClass().getMethod("save", EntityObject.class);
                        saveMethod.invoke(contentPermissionSetDao, set);
                    } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ex) {
                        LOGGER.error("contentPermissionSetDao has no save(ContentPermissionSet) or save(EntityObject) method", ex);
                        // When both signatures fail, a RuntimeException reaches savePage, which
                        // marks the whole copy task as failed.
                        throw new RuntimeException(ex);
                    }
                }
                
                try {
                    // Same as above: try save(ContentPermission) first, then save(EntityObject).
                    Method saveMethod = contentPermissionDao.getClass().getMethod("save", ContentPermission.class);
                    saveMethod.invoke(contentPermissionDao, newPermission);
                } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                    try {
                        LOGGER.debug("contentPermissionDao has no save(ContentPermission) method, will try save(EntityObject");

                        Method saveMethod = contentPermissionDao.getClass().getMethod("save", EntityObject.class);
                        saveMethod.invoke(contentPermissionDao, newPermission);
                    } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ex) {
                        LOGGER.error("contentPermissionDao has no save(ContentPermission) or save(EntityObject) method", ex);
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }

    /**
     * Any failure while copying attachments is logged and swallowed, so the page copy goes on
     * without them.
     */
    private void copyAttachments(final Page originalPage, final Page newPage) {
        try {
            attachmentManager.copyAttachments(originalPage, newPage);
        } catch (Exception e) {
            LOGGER.error("Copy Page Tree: Error adding attachments from page: " + (originalPage != null ? originalPage.getIdAsString() : "null"), e);
        }
    }

    /**
     * Labels are added one by one; a NoSuchMethodError is logged for each label, and the other
     * content is still copied.
     */
    private void copyLabels(Page originalPage, Page newPage) {
        List<Label> oldLabels = originalPage.getLabels();
        for (Label oldLabel : oldLabels) {
            try {
                labelManager.addLabel(newPage, oldLabel);
            } catch (NoSuchMethodError e) {
                LOGGER.error("Copy Page Tree: Confluence version missing the method: labelManager.addLabel, skipping addlabel", e);
            }
        }
    }

    /**
     * Only string values are carried over: each property is written with setStringProperty under
     * its original name.
     */
    private void copyContentProperties(Page originalPage, Page newPage) {
        for (ContentProperty property : originalPage.getProperties().asList()) {
            newPage.getProperties().setStringProperty(property.getName(), property.getStringValue());
        }
    }
    
    /**
     * Second step of a copy and the one that finishes the task. For each copied page with outgoing
     * links, it parses the body, adjusts every ri:page element and saves a new version. It then
     * sets the meter to 100% and marks it finished and successful.
     */
    @Override
    public void processLinks(CopyPageTreeDTO copyPageTreeDTO, PageCopyOptions pageCopyOptions) {
        final LongRunningTaskId longRunningTaskId = pageCopyOptions.getLongRunningTaskId();
        final ConfluenceUser currentUser = pageCopyOptions.getUser();
        CopyPageTreeTask task = (CopyPageTreeTask)longRunningTaskManager.getLongRunningTask(currentUser, longRunningTaskId);
        task.getProgressMeter().setStatus(TaskStatus.RELINKING.getI18nKey());
        LOGGER.debug("Copy Page Tree: Processing links - starting (after page copying was completed)");

        // Progress here counts map entries against the tree size, so a count above the total is
        // capped at 100% by calculateRawPercent.
        final int totalPages = copyPageTreeDTO.getTreeSize();
        task.getProgressMeter().setTotalObjects(totalPages);
        task.getProgressMeter().setCurrentCount(0);

        /* Replaces the Internal App Link, including for a whole confluence instance copy:  <ac:link> <ri:page ri:content-title="TestPage" ri:space-key="DEV"/> </ac:link> */
        final Map<String, Long> mapOfOrigPageTitleToNewPageIds = copyPageTreeDTO.getMapOfOrigPageTitleToNewPageIds();
        int currentCount = 0;
        // One entry per copied page; the value is the new page's id.
        for (Map.Entry<String, Long> destinationPageEntry : mapOfOrigPageTitleToNewPageIds.entrySet()) {
            task.getProgressMeter().setCurrentCount(++currentCount);
            final int overallPercentComplete = getOverallPercentCompleteForCopyTaskStep2Relink(currentCount, totalPages);
            task.getProgressMeter().setPercentage(overallPercentComplete);

            // The id is read from a boxed Long and unboxed here, so the map must hold no null
            // values.
            final long destinationPageId = destinationPageEntry.getValue();
            final Page destinationPage = Util.getPage(destinationPageId, pageManager);

            if (destinationPage == null) {
                /* this should never happen since we are updating a page that was copied earlier */
                LOGGER.warn("Copy Page Tree: Page [id={}] can't be found", destinationPageId);
                continue;
            }

            /* Fetch the links on the destination page */
            List<OutgoingLink> links = new ArrayList<OutgoingLink>(destinationPage.getOutgoingLinks());

            /* empty links means no content to change */
            if (links.isEmpty()) {
                // A page without outgoing links keeps its body and gets no new version.
                continue;
            }
            
            
            /* Replace link targets for links that reference other pages that are to be copied */
            String destinationPageBody = destinationPage.getBodyAsString();

            // the ri:page elements are read from the page body
            Document document = Jsoup.parse(destinationPageBody);
            // The elements come from a jsoup parse, but edits are made on the raw body string, so
            // each element is turned back into text and searched for in the body.
            Elements riPageElements = document.getElementsByTag("ri:page");

            for (Element riPageElement : riPageElements) {

                final String originalSpaceKey = copyPageTreeDTO.getOriginalSpaceKey();
                // Some links don't have the 'ri:space-key' attribute.  This happens when the link is to a
                // page in the same space.  For instance, a link may look like
                // <ac:link><ri:page ri:content-title="TestPage" /></ac:link>
                // whereas a link to another space may have
                // <ac:link><ri:page ri:content-title="TestPage" ri:space-key="SPACE" /</ac:link>

                // Without the ri:space-key attribute we may not be able to tell which page
                // this page links to.  To address this, we assume the original space of the copied page
                // and handle it the same as we do other ri:space-key values.  This lets us replace the
                // link for pages that are within the copied page hierarchy.

                final String origSpaceKeyInLink;
                // A link with no space key is treated as pointing into the original space, so it
                // can still match a page in the copied tree.
                if (riPageElement.hasAttr(RI_SPACE_KEY_ATTR)) {
                    origSpaceKeyInLink = riPageElement.attr(RI_SPACE_KEY_ATTR);
                } else {
                    origSpaceKeyInLink = originalSpaceKey;
                }

                final String origContentTitleInLink = riPageElement.attr(RI_CONTENT_TITLE_ATTR);
                // The untouched clone keeps the element text as it appears before any edit, to
                // search for it in the body.
                final Element originalRiPageElement = riPageElement.clone();

                /* Determining if we have to adjust ri:content-title ... */
                boolean rewritePageTitleInLink = true;

                // ... only if link points to a page that was newly copied
                if (!copyPageTreeDTO.isInOriginalPageTree(origSpaceKeyInLink, origContentTitleInLink)) {
                    // Links outside the copied tree keep their title. If they also have no space
                    // key and the copy goes to a different space, an explicit original space key
                    // is added so the link still reaches the original page.
                    rewritePageTitleInLink = false;

                    /* only go on if the link has no space key and the page moves to another space */
                    if (copyPageTreeDTO.originalSpaceMatchesDestinationSpace() || riPageElement.hasAttr(RI_SPACE_KEY_ATTR)) {
                        // The body keeps this element unchanged.
                        continue;
                    }

                    /* the link points to the original space, so add the original space key explicitly */
                    riPageElement.attr(RI_SPACE_KEY_ATTR, originalSpaceKey);
                }
                else {
                    /* always modify the space key if the original page is in the list */
                    if (riPageElement.hasAttr(RI_SPACE_KEY_ATTR)) {
                        // A link into the copied tree that names a space is pointed at the
                        // destination space. A link without a space key stays without one and so
                        // resolves in the copy's own space.
                        String destinationSpaceKey = copyPageTreeDTO.getDestinationSpaceKey();
                        riPageElement.attr(RI_SPACE_KEY_ATTR, destinationSpaceKey);
                    }
                }

                // get the title of the copied page
                String newContentTitleInLink = origContentTitleInLink;

                // Only if we really need to rewrite.
                if (rewritePageTitleInLink) {
                    // The key is built the same way savePage built it from the original page, so a
                    // link matches only when both its space key and its title match.
                    String mapKey = CopyPageTreeDTO.getKeyForMapOfOrigPageTitleToNewPageIds(origSpaceKeyInLink, origContentTitleInLink);
                    Long idOfPageLinkedTo = mapOfOrigPageTitleToNewPageIds.get(mapKey);
                    // With no mapping the link keeps its original title, but its space-key change
                    // above is still written to the body.
                    if (idOfPageLinkedTo == null) {
                        LOGGER.error("Copy Page Tree: CANNOT REWRITE page title in link");
                    } else {
                        Page newPage = Util.getPage(idOfPageLinkedTo, pageManager);
                        newContentTitleInLink = newPage.getTitle();
                        riPageElement.attr(RI_CONTENT_TITLE_ATTR, newContentTitleInLink);
                    }
                }

                // After the edits, this is the element's new text; only its title is replaced
                // below by the escaped form.
                final String newElementStr = riPageElement.toString();
                String escapedNewContentTitle = StringEscapeUtils.escapeHtml4(newContentTitleInLink);
                // backslashes are doubled so that replaceAll writes them as they are
                escapedNewContentTitle = escapedNewContentTitle.replace("\\", "\\\\");
                // '$' would be read as a group reference in the replacement of replaceAll
                escapedNewContentTitle = escapedNewContentTitle.replace("$", "\\$");
                
                // Here the title is put in HTML4-escaped form, with the replaceAll escaping added,
                // instead of jsoup's own attribute escaping, so the new text is written in the
                // same escaping used when searching.
                String newContentBodyAfterElementReset = resetAttributeValue(newElementStr, RI_CONTENT_TITLE_ATTR, escapedNewContentTitle);

                // The original text is normalised the same way, so the search text uses the
                // HTML4-escaped title; if the body is written differently, nothing is replaced for
                // this element.
                String originalElementStr = originalRiPageElement.toString();
                String escapedOrigContentTitle = StringEscapeUtils.escapeHtml4(origContentTitleInLink);
                originalElementStr = resetAttributeValue(originalElementStr, RI_CONTENT_TITLE_ATTR, escapedOrigContentTitle);

                // Pattern.quote makes the old element text match literally. The replacement string
                // is still read by replaceAll, which is why the title had its backslashes doubled
                // and '$' escaped. Every textual occurrence
                // of the old element in the body is replaced, not only the one being visited.
                destinationPageBody = destinationPageBody.replaceAll(Pattern.quote(originalElementStr), newContentBodyAfterElementReset);
            }    
            // A new version is saved for every page that has links, even when no element changed
            // its body.
            final String newBody = destinationPageBody;
            pageManager.saveNewVersion(destinationPage, new Modification<Page>() {
                @Override
                public void modify(Page relinkedPage) {
                    relinkedPage.setBodyAsString(newBody);
                }
            });
            

        }

        LOGGER.debug("Copy Page Tree: Processing links - finished");
        // Success is set only after all pages are relinked; an exception thrown above leaves the
        // meter as it was.
        task.getProgressMeter().setPercentage(100);
        final String newParentPath = pageCopyOptions.getNewParentPath();
        // The finished status joins the FINISHED key and the new parent path with a comma; the
        // path is null unless copyRootPage recorded one on the builder.
        task.getProgressMeter().setStatus(TaskStatus.FINISHED.getI18nKey()+","+newParentPath);
        task.getProgressMeter().setCompletedSuccessfully(true);
    }

    /**
     * Replaces the quoted value of attributeKey in the element text, taking the value up to the
     * next double quote. For example, with ri:page ri:content-title="Old" and new value "New", it
     * finds "Old" and returns the text with ri:content-title="New". String.replace changes every
     * identical key-and-value pair in the text. If the key is missing altogether, an
     * IllegalStateException is thrown.
     */
    protected static String resetAttributeValue(final String elementAsStr, String attributeKey, String newAttrValue) {
        if (!elementAsStr.contains(attributeKey)) {
            throw new IllegalStateException(elementAsStr + " does not contain: " + attributeKey);
        }

        // The value is found by searching for the key followed by =" literally, so single-quoted
        // or spaced attributes do not fit this form.
        final String attributeKeyWithBeginQuote = attributeKey + "=\"";
        
        if (!elementAsStr.contains(attributeKeyWithBeginQuote)) {
        	LOGGER.error("Copy Page Tree: Cannot parse attribute from element... not rewriting this ri:page element");
        }

        // The value starts right after the opening quote, and its end is the first quote after
        // that position.
        final int beginValueIndex = elementAsStr.indexOf(attributeKeyWithBeginQuote) + attributeKeyWithBeginQuote.length();

        final int endOriginalValueIndex = beginValueIndex + elementAsStr.substring(beginValueIndex).indexOf("\"");

        final String originalAttributeValue = elementAsStr.substring(beginValueIndex, endOriginalValueIndex);

        // Both strings are literal here, so the backslashes and '$' added for replaceAll stay in
        // the result until replaceAll reads them.
        return elementAsStr.replace(attributeKeyWithBeginQuote + originalAttributeValue + "\"", attributeKeyWithBeginQuote + newAttrValue + "\"");
    }
    

    /**
     * Deletes the tree under rootPage and reports progress on the delete task. The total comes
     * from the options, not from a count of the tree. If the root cannot be deleted, the task is
     * marked failed with a localized message and nothing is trashed.
     */
    @Override
    public void deleteHierarchy(PageDeleteOptions.Builder pageDeleteOptionsBuilder, Page rootPage) {
    	PageDeleteOptions pageDeleteOptions = pageDeleteOptionsBuilder.build();
    	final ConfluenceUser user = pageDeleteOptions.getUser(); 
        final LongRunningTaskId longRunningTaskId = pageDeleteOptions.getLongRunningTaskId();
        DeletePageTreeTask task = (DeletePageTreeTask)longRunningTaskManager.getLongRunningTask(user, longRunningTaskId);
        task.getProgressMeter().setStatus(TaskStatus.DELETING.getI18nKey());
        final int totalNumberOfPages = pageDeleteOptions.getTotalNumberOfPages();
        task.getProgressMeter().setTotalObjects(totalNumberOfPages);
        try {
            // Only the root is checked here; every page below is checked again in removeTree.
            if (contentPermissionValidator.canPageBeDeleted(rootPage, user)) {
                // Failures from any depth of the removal are handled by the catch below.
                removeTree(pageDeleteOptionsBuilder, pageManager, rootPage, user);
            } else {
                LOGGER.warn("Cannot delete the page tree.  User does not have permission for root page: {}", rootPage != null ? rootPage.getId() : "null");
                Locale locale = usersService.getUserLocale();
                String errMsg = i18nResolver.getText(locale,"copypagetree.user.does.not.have.permission.to.delete.root.page");
                task.getProgressMeter().setStatus(TaskStatus.FAILED.getI18nKey() + "," + errMsg);
                task.getProgressMeter().setCompletedSuccessfully(false);
                task.getProgressMeter().setPercentage(100);
            }
        } catch (Exception e) {
            LOGGER.error("Copy Page Tree: Error deleting page", e);
            final String errMsg;
            if (!StringUtils.isEmpty(e.getMessage())) {
                errMsg = e.getMessage();
            } else {
            	Locale locale = usersService.getUserLocale();
                errMsg = i18nResolver.getText(locale, "copypagetree.error.deleting.page");
            }
            task.getProgressMeter().setStatus(TaskStatus.FAILED.getI18nKey() + "," + errMsg);
            task.getProgressMeter().setCompletedSuccessfully(false);
            task.getProgressMeter().setPercentage(100);
            // Status, failure flag and 100% are set before rethrowing; as in savePage, only
            // unchecked exceptions can reach this point.
            throw e;
        }
    }

    /**
     * Post-order removal: all children are handled before the page itself. The current count rises
     * once for every visited page, whether it was trashed or kept for lack of permission.
     */
    private void removeTree(PageDeleteOptions.Builder pageDeleteOptionsBuilder, final PageManager pageManager, final Page rootPage, ConfluenceUser user) {
        if (rootPage.hasChildren()) {
            final List<Page> children = rootPage.getChildren();
            // The loop walks a copy of the child list, and the iterator's remove changes only that
            // copy, not the page.
            final List<Page> nonVisitedChildPages = new ArrayList<Page>(children);
            Iterator<Page> nonVisitedChildPageIter = nonVisitedChildPages.iterator();
            while (nonVisitedChildPageIter.hasNext()) {
                Page childPage = nonVisitedChildPageIter.next();
                removeTree(pageDeleteOptionsBuilder, pageManager, childPage, user);
                nonVisitedChildPageIter.remove();
            }
        }

        // A page the user may not delete stays in place. When its parent is trashed, it is moved
        // up by reParentChildren.
        if (contentPermissionValidator.canPageBeDeleted(rootPage, user)) {
            reParentChildren(rootPage);
            pageManager.trashPage(rootPage, DefaultDeleteContext.DEFAULT);
        }

        PageDeleteOptions pageDeleteOptions = pageDeleteOptionsBuilder.build();
        final LongRunningTaskId longRunningTaskId = pageDeleteOptions.getLongRunningTaskId();
        // The task is looked up again on each call, so every level of the recursion updates the
        // same meter.
        final DeletePageTreeTask task = (DeletePageTreeTask)longRunningTaskManager.getLongRunningTask(user, longRunningTaskId);
        int currentPages = task.getProgressMeter().getCurrentCount();
        task.getProgressMeter().setCurrentCount(++currentPages);
    }

    /**
     * Moves every child the page still has to the page's own parent, so the children keep a place
     * in the tree when the page is trashed. A page without a parent keeps its children.
     */
    private void reParentChildren(Page parentPage) {
        if (parentPage.hasChildren()) {
            Page grandparentPage = parentPage.getParent();
            // At the top of a space there is no grandparent, so children are not moved and stay
            // attached to the page that is then trashed.
            if (grandparentPage != null) {
                List<Page> children = parentPage.getChildren();
                // Making a clone of the list of child pages prevents a ConcurrentModificationException
                // when a child is moved from the current parentPage to the grandparentPage
                // while looping over the children.
                ArrayList<Page> clonedChildren = new ArrayList<Page>(children);

                // Detach the children from the parent before moving them to the grandparent.
                parentPage.severParentChildRelationships();
                for (Page child : clonedChildren) {
                    LOGGER.info("Copy Page Tree: Re-parenting page: {} from parent: {} to parent: {}", new Object[]{child.getContentId(), parentPage.getContentId(), grandparentPage.getContentId()});
                    child.setParentPage(grandparentPage);
                    grandparentPage.addChild(child);
                }
            }
        }
    }

    /**
     * Copies each comment and then its replies, with the new comment as their parent, so the reply
     * structure is kept. Any exception stops the remaining comments at that level and below, and
     * it is logged instead of failing the page copy.
     */
    private void copyComments(List<Comment> comments, Page newPage, Comment parentComment) {
        try {
        	for (final Comment comment : comments) {
                final Comment newComment = (Comment) comment.clone();
                newPage.addComment(newComment);
                // The new comment is created with the original's body under the given parent, and
                // it then takes the original author and creation date.
                final Comment createdComment = commentManager.addCommentToObject(newPage, parentComment, comment.getBodyAsString());
                createdComment.setCreator(comment.getCreator());
                createdComment.setCreationDate(comment.getCreationDate());

                // Recursion depth follows the depth of the reply chain.
                copyComments(comment.getChildren(), newPage, createdComment);
            }
        } catch (Exception e) {
            // This catch belongs to each recursive call, so a failure deep in a reply chain ends
            // only that call's loop, and the callers above go on with their remaining comments.
            LOGGER.error("Copy Page Tree: Error cloning comment", e);
        }
    }

    /**
     * Maps copy progress to 0 to 99 percent of the whole task, rounded down.
     */
    private int getOverallPercentCompleteForCopyTaskStep1Copy(int count, int total) {
        final float rawPercentage = calculateRawPercent(count, total);

        // For example, 3 of 4 pages gives a raw 75%, times 0.99 is 74.25, returned as 74.
        final float percentageRelativeToTotalTask = rawPercentage * RELATIVE_ELAPSED_TIME_FOR_TASK_COPY_STEP_1_OF_2;

        /* Return percentage rounded down */
        return (int)percentageRelativeToTotalTask;
    }

    /**
     * Maps relink progress to 99 to 100 percent, rounded down. For example, 3 of 4 gives 75 times
     * 0.01, which is 0.75, plus 99, which is 99.75, returned as 99. Only the final entry reaches
     * 100.
     */
    private int getOverallPercentCompleteForCopyTaskStep2Relink(int count, int total) {
        final float rawPercentage = calculateRawPercent(count, total);

        /* This second step (relink) represents the remaining relative amount of time so it must be added to the total from the previous step (copy) */
        final float overallPercentFinishedBy2ndStep = rawPercentage * RELATIVE_ELAPSED_TIME_FOR_TASK_RELINK_STEP_2_OF_2;
        // This is the full share of the copy step, because relinking starts only after copying has
        // ended.
        final float overallPercentFinishedBy1stStep = 100 * RELATIVE_ELAPSED_TIME_FOR_TASK_COPY_STEP_1_OF_2;

        final float percentageRelativeToTotalTask = overallPercentFinishedBy1stStep + overallPercentFinishedBy2ndStep;

        /* Return percentage rounded down */
        return (int)percentageRelativeToTotalTask;
    }

    /**
     * Percentage of count over total in float, capped at 100 so that an overshooting count never
     * reports more than done.
     */
    private float calculateRawPercent(int count, int total) {
        // With total zero, a positive count gives infinity, which is capped to 100. A count of
        // zero gives NaN, which passes the cap and becomes 0 when the caller casts it to int.
        float rawPercentage = 100.0f * count / total;

        if (rawPercentage > 100) {
            rawPercentage = 100;
        }
        return rawPercentage;
    }

}
