/*
 * Lists the progress states of a tree task, each carrying a message key. DeletePageTreeTask puts
 * these keys into the progress status, sometimes followed by a comma and further detail.
 */
package com.selravik.confluence.plugins.tree.tasks;

public enum TaskStatus
{
	PREPARING("copypagetree.progress.preparing"),
	COPYING("copypagetree.progress.copying"),
	DELETING("copypagetree.progress.deleting"),
	RELINKING("copypagetree.progress.relinking"),
	FAILED("copypagetree.progress.failed"),
	FINISHED("copypagetree.progress.finished");

	private final String i18nKey;

	TaskStatus(String i18nKey)
	{
		this.i18nKey = i18nKey;
	}

	public String getI18nKey()
	{
		return i18nKey;
	}
}
