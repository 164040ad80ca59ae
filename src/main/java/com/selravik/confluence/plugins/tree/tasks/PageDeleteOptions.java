/*
 * Holds what a page tree delete needs: the acting user, the long-running task id, and the expected
 * page count. The nested Builder fills these fields through chained with* calls.
 * DeletePageTreeTask adds the task id to the builder once that id is available.
 */
package com.selravik.confluence.plugins.tree.tasks;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

public class PageDeleteOptions
{
	private final ConfluenceUser user;
	private final LongRunningTaskId longRunningTaskId;
	private final Integer totalNumberOfPages;

	public PageDeleteOptions(ConfluenceUser user, LongRunningTaskId longRunningTaskId, Integer totalNumberOfPages)
	{
		this.user = user;
		this.longRunningTaskId = longRunningTaskId;
		this.totalNumberOfPages = totalNumberOfPages;
	}

	public ConfluenceUser getUser()
	{
		return user;
	}

	public LongRunningTaskId getLongRunningTaskId()
	{
		return longRunningTaskId;
	}

	public Integer getTotalNumberOfPages()
	{
		return totalNumberOfPages;
	}

	/**
	 * Values not set stay null, and build() passes them through unchanged, so unlike the copy
	 * builder it also accepts a null page count.
	 */
	public static class Builder
	{
		private ConfluenceUser user;
		private LongRunningTaskId longRunningTaskId;
		private Integer totalNumberOfPages;

		public Builder withUser(ConfluenceUser user)
		{
			this.user = user;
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

		public PageDeleteOptions build()
		{
			// A new object is built from the current values on each call.
			return new PageDeleteOptions(user, longRunningTaskId, totalNumberOfPages);
		}
	}
}
