/*
 * Holds a process-wide support address and sends plain-text notifications to it through Mail.
 */
package im.common.communication;

import im.common.ProgramError;
import im.common.testing.TestBase;

import java.util.regex.Pattern;

import org.junit.Test;

public class Support
{
    public static class Tests extends TestBase {

        @Test
        public void testCheckSupportIsNotNull() {
            assertNotNull("support email", Support.address());
        }
    }

    private static String _supportEmail = "support@company.example";

    public static String address()
    {
        return _supportEmail;
    }

    public static void notify(Object locationKey, String subject, String body)
    {
        Mail.to(_supportEmail)
                .subject(subject).body(body)
                .sendPlain();
    }

    public static void notify(String subject, String body)
    {
        // Uses "*" as the location key.
        notify("*", subject, body);
    }

    public static void setEmailAddress(String emailAddress)
    {
        if(!Pattern.matches("^\\w+@\\w+(\\.\\w+)+", emailAddress))
            throw ProgramError.withMessage("Invalid email address: " + emailAddress);
        _supportEmail = emailAddress;
    }

    private Support() {} // this is just a holder for functions
}
