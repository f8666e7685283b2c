/*
 * A service with a lifecycle that validates a Subject and returns a string result.
 */
package org.welrilor.core;

import javax.security.auth.Subject;

public interface AuthService extends ServiceLifecycle
{
    String validate(Subject subject);
}
