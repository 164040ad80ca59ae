/*
 * Holds the settings for one page tree copy: which related data to copy, the acting user, the
 * title and body resolver, the task id, the page count, the pages left out, and the target parent
 * path. Values are fixed at construction, except newParentPath, which can be changed later through
 * its setter. The nested Builder collects the values through chained with* calls, and build()
 * passes them all to the constructor.
 */
package com.selravik.confluence.plugins.tree.tasks;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import java.util.Set;

public class PageCopyOptions
{
	private final boolean shouldCopyAttachments;
	private final boolean shouldCopyLabels;
	private final boolean shouldCopyProperties;
	private final boolean shouldCopyComments;
	private final boolean shouldCopyPermissions;
	private final ConfluenceUser user;
	/**
	 * Gives the renamed titles and rewritten bodies of the copied pages.
	 */
	private final ReplaceContentResolver replaceContentResolver;
	private final LongRunningTaskId longRunningTaskId;
	/**
	 * Stored as an Integer, but the constructor takes an int.
	 */
	private final Integer totalNumberOfPages;
	/**
	 * The set reference is stored as given, so later changes to the caller's set are visible here.
	 */
	private final Set<Long> deselectedPageIds;
	/**
	 * The only non-final field.
	 */
	private String newParentPath;

	public PageCopyOptions(boolean shouldCopyAttachments, boolean shouldCopyLabels, boolean shouldCopyProperties,
			boolean shouldCopyComments, boolean shouldCopyPermissions, ConfluenceUser user,
			ReplaceContentResolver replaceContentResolver, LongRunningTaskId longRunningTaskId,
			int totalNumberOfPages, Set<Long> deselectedPageIds, String newParentPath)
	{
		this.shouldCopyAttachments = shouldCopyAttachments;
		this.shouldCopyLabels = shouldCopyLabels;
		this.shouldCopyProperties = shouldCopyProperties;
		this.shouldCopyComments = shouldCopyComments;
		this.shouldCopyPermissions = shouldCopyPermissions;
		this.user = user;
		this.replaceContentResolver = replaceContentResolver;
		this.longRunningTaskId = longRunningTaskId;
		this.totalNumberOfPages = totalNumberOfPages;
		this.deselectedPageIds = deselectedPageIds;
		this.newParentPath = newParentPath;
	}

	public boolean shouldCopyAttachments()
	{
		return shouldCopyAttachments;
	}

	public boolean shouldCopyLabels()
	{
		return shouldCopyLabels;
	}

	public boolean shouldCopyProperties()
	{
		return shouldCopyProperties;
	}

	public boolean shouldCopyComments()
	{
		return shouldCopyComments;
	}

	public boolean shouldCopyPermissions()
	{
		return shouldCopyPermissions;
	}

	public ConfluenceUser getUser()
	{
		return user;
	}

	public ReplaceContentResolver getReplaceContentResolver()
	{
		return replaceContentResolver;
	}

	public LongRunningTaskId getLongRunningTaskId()
	{
		return longRunningTaskId;
	}

	public Integer getTotalNumberOfPages()
	{
		return totalNumberOfPages;
	}

	public Set<Long> getDeselectedPageIds()
	{
		return deselectedPageIds;
	}

	public String getNewParentPath()
	{
		return newParentPath;
	}

	/**
	 * Lets the parent path be changed on an options object that is already built.
	 */
	public void setNewParentPath(String newParentPath)
	{
		this.newParentPath = newParentPath;
	}

	/**
	 * Each with* method sets one field and returns the same builder for chaining. Booleans not set
	 * stay false, and references not set stay null.
	 */
	public static class Builder
	{
		private boolean shouldCopyAttachments;
		private boolean shouldCopyLabels;
		private boolean shouldCopyProperties;
		private boolean shouldCopyComments;
		private boolean shouldCopyPermissions;
		private ConfluenceUser user;
		private ReplaceContentResolver replaceContentResolver;
		private LongRunningTaskId longRunningTaskId;
		/**
		 * build() unboxes this into the constructor's int, so it must be set to a non-null value
		 * before build() is called, or a NullPointerException is thrown.
		 */
		private Integer totalNumberOfPages;
		private Set<Long> deselectedPageIds;
		private String newParentPath;

		public Builder withCopyAttachments(boolean copyAttachments)
		{
			this.shouldCopyAttachments = copyAttachments;
			return this;
		}

		public Builder withCopyLabels(boolean copyLabels)
		{
			this.shouldCopyLabels = copyLabels;
			return this;
		}

		public Builder withCopyProperties(boolean copyProperties)
		{
			this.shouldCopyProperties = copyProperties;
			return this;
		}

		public Builder withCopyComments(boolean copyComments)
		{
			this.shouldCopyComments = copyComments;
			return this;
		}

		public Builder withCopyPermissions(boolean copyPermissions)
		{
			this.shouldCopyPermissions = copyPermissions;
			return this;
		}

		public Builder withUser(ConfluenceUser user)
		{
			this.user = user;
			return this;
		}

		public Builder withReplaceContentResolver(ReplaceContentResolver resolver)
		{
			replaceContentResolver = resolver;
			return this;
		}

		public Builder withLongRunningTaskId(LongRunningTaskId longRunningTaskId)
		{
			this.longRunningTaskId = longRunningTaskId;
			return this;
		}

		public Builder withTotalNumberOfPages(Integer totalNumberOfPages)
		{
			this.totalNumberOfPages = totalNumberOfPages;
			return this;
		}

		public Builder withDeselectedPageIds(Set<Long> deselectedPageIds)
		{
			this.deselectedPageIds = deselectedPageIds;
			return this;
		}

		public Builder withNewParentPath(String newParentPath)
		{
			this.newParentPath = newParentPath;
			return this;
		}

		public PageCopyOptions build()
		{
			// Each call creates a new options object, but the resolver and the page-id set are
			// shared by reference with the builder.
			return new PageCopyOptions(shouldCopyAttachments, shouldCopyLabels, shouldCopyProperties,
					shouldCopyComments, shouldCopyPermissions, user, replaceContentResolver, longRunningTaskId,
					totalNumberOfPages, deselectedPageIds, newParentPath);
		}
	}
}
