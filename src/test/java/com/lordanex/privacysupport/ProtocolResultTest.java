/*
 * Checks ProtocolResult.obtain, which maps a key to a newly built protocol page. "first" gives the
 * popup, which lists three documents; "user", "policy" and "third" each give a single document;
 * any other key gives null. The tests run under Robolectric.
 */
package com.lordanex.privacysupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolResultTest {

    @Test
    public void firstPopupListsTheThreeDocumentsInOrder() {
        // The popup has no URL of its own. Its content is a whole HTML page, and its entries take
        // their URLs from the results of the single-document keys, so this test fails if the list
        // and those pages disagree.
        ProtocolResult first = ProtocolResult.obtain("first");
        assertTrue(first.isOpened());
        assertEquals("协议弹窗", first.getName());
        assertNull(first.getUrl());
        assertTrue(first.getContent().startsWith("<!DOCTYPE html>"));
        assertTrue(first.getContent().endsWith("</html>"));
        List<ProtocolInfo> list = first.getProtocolList();
        assertEquals(3, list.size());
        assertEquals("用户协议", list.get(0).getName());
        assertEquals(ProtocolResult.obtain("user").getUrl(), list.get(0).getUrl());
        assertEquals("隐私政策", list.get(1).getName());
        assertEquals(ProtocolResult.obtain("policy").getUrl(), list.get(1).getUrl());
        assertEquals("第三方信息共享清单", list.get(2).getName());
        // The third-party list has no URL, in the popup entry as well as on its own.
        assertNull(list.get(2).getUrl());
        // Each call builds a new result, so a change by one caller does not reach the next.
        list.clear();
        assertNotSame(first, ProtocolResult.obtain("first"));
        // Clearing the first result's list leaves a later result with all three entries, so the
        // list is not shared between calls.
        assertEquals(3, ProtocolResult.obtain("first").getProtocolList().size());
    }

    @Test
    public void singleDocumentsAndUnknownKeys() {
        // Each row holds a key, its expected name and its expected URL. A null URL expects getUrl
        // to return null.
        String[][] expected = {
                {"user", "用户协议", "https://www.app-host.example/privacy.html?user=2"},
                {"policy", "隐私政策", "https://www.app-host.example/privacy.html"},
                {"third", "第三方信息共享清单", null}};
        for (String[] e : expected) {
            ProtocolResult r = ProtocolResult.obtain(e[0]);
            assertTrue(e[0], r.isOpened());
            assertEquals(e[1], r.getName());
            assertEquals(e[2], r.getUrl());
            assertNull(r.getProtocolList());
            // Each page's content carries the document's name as its centred heading.
            assertTrue(r.getContent().contains("<h2 style=\"text-align: center;\">" + e[1] + "</h2>"));
        }
        // Keys match exactly and case by case, so "First" and the empty string give null, like an
        // unknown key.
        assertNull(ProtocolResult.obtain("other"));
        assertNull(ProtocolResult.obtain("First"));
        assertNull(ProtocolResult.obtain(""));
    }
}
