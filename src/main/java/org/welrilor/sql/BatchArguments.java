/*
 * Supplies a batch's argument sets one at a time; Database.invokeBatch stops at the first null.
 */
package org.welrilor.sql;

import org.welrilor.datatypes.Arguments;

public interface BatchArguments {
	Arguments nextArguments() throws Exception;
}
