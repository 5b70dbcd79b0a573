/*
 * Checks a password against minimum counts of total length, lowercase letters, uppercase letters,
 * digits and other characters. validate sorts each character into exactly one class and passes
 * only if every count reaches its minimum. A shared instance holds the default rules: at least
 * eight characters with one of each class.
 */
package com.vmware.vcac.platform.security;

/**
 * User password validator
 *
 */
public class PasswordValidator {


    /**
     * The constructor does not check the minimums; a zero or negative value simply makes that rule
     * always pass.
     */
    private final int minimumLength;
    private final int minimumLowercaseLetterCount;
    private final int minimumUppercaseLetterCount;

    private final int minimumDigitCount;
    private final int minimumSpecialCharacterCount;

    public int getMinimumLength() {
        return minimumLength;
    }

    public int getMinimumLowercaseLetterCount() {
        return minimumLowercaseLetterCount;
    }


    public int getMinimumUppercaseLetterCount() {
        return minimumUppercaseLetterCount;
    }


    public int getMinimumDigitCount() {
        return minimumDigitCount;
    }

    public int getMinimumSpecialCharacterCount() {
        return minimumSpecialCharacterCount;
    }


    // default password rules
    public static final PasswordValidator TENANT_LOCAL_USER_VALIDATOR_INSTANCE =
            new PasswordValidator(/*min-length*/8,
                    /*min-lower-case*/1,
                    /*min-upper-case*/1,
                    /*min-digit*/1,
                    /*min-special*/1);

    public PasswordValidator(int minimumLength, int minimumLowercaseLetterCount,
            int minimumUppercaseLetterCount, int minimumDigitCount,
            int minimumSpecialCharacterCount) {
        this.minimumLength = minimumLength;
        this.minimumLowercaseLetterCount = minimumLowercaseLetterCount;
        this.minimumUppercaseLetterCount = minimumUppercaseLetterCount;
        this.minimumDigitCount = minimumDigitCount;
        this.minimumSpecialCharacterCount = minimumSpecialCharacterCount;
    }

    /**
     * The password must not be null, since password.length() is called without a check.
     */
    public boolean validate(String password) {

        int lowercaseLetterCount = 0;
        int uppercaseLetterCount = 0;
        int digitCount = 0;
        int specialCharacterCount = 0;

        for (int i = 0; i < password.length(); i++) {
            char character = password.charAt(i);
            // Order matters: a character counts only in the first class it matches, and letters
            // that are neither lowercase nor uppercase, as well as whitespace, fall through to
            // special.
            if (Character.isLowerCase(character)) {
                // lowercase
                lowercaseLetterCount++;
            } else if (Character.isUpperCase(character)) {
                // uppercase
                uppercaseLetterCount++;
            } else if (Character.isDigit(character)) {
                // digit
                digitCount++;
            } else {
                // special
                specialCharacterCount++;
            }
        }

        // Example with the defaults: "Abcdefg1" has 8 characters, 6 lowercase, 1 uppercase, 1
        // digit and 0 special, so it fails on the special count.
        return password.length() >= minimumLength &&
                lowercaseLetterCount >= minimumLowercaseLetterCount &&
                uppercaseLetterCount >= minimumUppercaseLetterCount &&
                digitCount >= minimumDigitCount &&
                specialCharacterCount >= minimumSpecialCharacterCount;
    }
}
