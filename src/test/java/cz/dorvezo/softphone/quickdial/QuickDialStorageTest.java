package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickDialStorageTest {
    private static final MergeableNodeAttributes PROVISIONING =
            new MergeableNodeAttributes(MergeableNodeAttributes.ORIGIN_PROVISIONING);

    private static QuickDialItem item(String id, String uri, String name) {
        QuickDialItem item = new QuickDialItem(MergeableNodeAttributes.gui());
        item.setId(id);
        item.mergeValue("uri", uri);
        item.mergeValue("displayName", name);
        return item;
    }

    @Test
    public void mergedItemsAreReadMovedDeletedAndSaved() {
        QuickDialStorage storage = new QuickDialStorage();
        int[] changes = {0};
        storage.registerCallback(() -> changes[0]++);
        assertTrue(storage.mergeItem(item("a", "sip:alice", "Alice"), MergeableNodeAttributes.gui()));
        assertTrue(storage.mergeItem(item("b", "sip:bob", "Bob"), MergeableNodeAttributes.gui()));
        assertEquals(2, changes[0]);
        assertEquals("Bob", storage.getItem("b").getDisplayName());
        assertEquals("sip:alice", storage.getItem(0).getUri());
        assertNull(storage.getItem("nobody"));

        storage.moveItem(1, 0);
        assertEquals("b", storage.getItemId(0));
        assertEquals("a", storage.deleteItem("a").getId());
        assertEquals(4, changes[0]);

        storage.save();
        QuickDialStorage fresh = new QuickDialStorage();
        assertEquals(1, fresh.getItemCount());
        assertEquals("sip:bob", fresh.getItem("b").getUri());
    }

    @Test
    public void provisioningKeepsUserValuesAcrossSave() {
        QuickDialStorage storage = new QuickDialStorage();
        storage.mergeItem(item("a", "sip:alice", "Alice"), MergeableNodeAttributes.gui());
        storage.save();
        storage = new QuickDialStorage();
        int[] changes = {0};
        storage.registerCallback(() -> changes[0]++);

        assertFalse(storage.mergeItem(item("a", "sip:other", "Other"), PROVISIONING));
        QuickDialItem label = new QuickDialItem(PROVISIONING);
        label.setId("a");
        label.mergeValue("label", "Work");
        assertTrue(storage.mergeItem(label, PROVISIONING));
        assertEquals(1, changes[0]);
        QuickDialItem kept = storage.getItem("a");
        assertEquals("sip:alice", kept.getUri());
        assertEquals("Work", kept.getLabel());
    }
}
