/*
 * Catches System.exit by installing a SecurityManager whose checkExit records the status and
 * throws, restoring the previous manager afterwards. checkPermission is empty so nothing else is
 * blocked, and a runtime exception is rethrown only when no exit was recorded.
 */
package com.calberia.walk;

import java.security.Permission;

/** Runs code that calls System.exit and gives back the status it exited with, or null. */
final class ExitTrap {
    private ExitTrap() {}

    @SuppressWarnings("removal")
    static Integer run(Runnable code) {
        Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            code.run();
        } catch (RuntimeException e) {
            if (status[0] == null) throw e;
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
