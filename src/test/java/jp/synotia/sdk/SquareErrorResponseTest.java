/*
 * Checks that SquareErrorResponse.parseJSONString builds a response only from a JSON body that
 * carries both error_code and error_message.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquareErrorResponseTest {
    @Test
    public void parsesCodeAndMessageAndRefusesPartialBodies() {
        SquareErrorResponse res = SquareErrorResponse.parseJSONString("{\"error_code\":4017,\"error_message\":\"deleted\"}");
        assertEquals(4017, res.getCode());
        assertEquals("deleted", res.getMessage());
        // A body missing error_message, or one that is not JSON, yields null rather than a partial
        // response.
        assertNull(SquareErrorResponse.parseJSONString("{\"error_code\":4017}"));
        assertNull(SquareErrorResponse.parseJSONString("<html>"));
    }
}
