/*
 * Checks the shared tenant local user validator with one accepted password and variants that each
 * break a single rule, named in the assertion message.
 */
package com.vmware.vcac.platform.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordValidatorTest {

    @Test
    void defaultRulesEnforceEachMinimum() {
        PasswordValidator validator = PasswordValidator.TENANT_LOCAL_USER_VALIDATOR_INSTANCE;
        assertTrue(validator.validate("Passw0rd!"));
        // The accepted sample has nine characters and this seven-character one is refused, so the
        // minimum length is eight or nine.
        assertFalse(validator.validate("Pasw0d!"), "length");
        assertFalse(validator.validate("PASSW0RD!"), "lower case");
        assertFalse(validator.validate("passw0rd!"), "upper case");
        assertFalse(validator.validate("Password!"), "digit");
        assertFalse(validator.validate("Passw0rds"), "special");
    }
}
