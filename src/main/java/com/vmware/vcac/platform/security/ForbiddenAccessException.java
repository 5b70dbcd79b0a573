package com.vmware.vcac.platform.security;

/**
 * Potential security issue accessing the object.
 */
public class ForbiddenAccessException extends RuntimeException {
    /**
     * A fixed serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 1L;

}
