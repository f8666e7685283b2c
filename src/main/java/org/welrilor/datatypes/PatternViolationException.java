/*
 * Signals that a string value failed a pattern check, and keeps the id of the pattern that
 * rejected it.
 */
package org.welrilor.datatypes;

public class PatternViolationException extends ConstraintViolationException
{
	private static final long serialVersionUID = 1L;
	private final String patternId;

	public PatternViolationException(String patternId)
	{
		this.patternId = patternId;
	}

	public String getPatternId()
	{
		return patternId;
	}
}
