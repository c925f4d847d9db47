/*
 * Two unit tests that run without any server. The first checks how sids are made and validated and
 * how the session factory keeps or replaces a sid it is given. The second writes a LocalSession
 * holding mixed attributes to bytes and reads them into a fresh session.
 */
package com.ralvira.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvira.session.common.Session;
import com.ralvira.session.common.SessionFactory;
import com.ralvira.session.common.helper.SessionHelper;
import com.ralvira.session.local.LocalSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;

/** The sid rules and a session's attributes through writeObject and readObject. */
public class SessionRulesTest {

    @Test
    public void sidsOf19Or32CharactersAreKeptOthersReplaced() {
        String sid = SessionHelper.makeSid();
        // A made sid is 32 characters, and per the test name 19 is the other valid length, so 19
        // characters pass while 18 fail.
        assertEquals(32, sid.length());
        assertNotEquals(sid, SessionHelper.makeSid());
        assertTrue(SessionHelper.isValidateSid("abcdefghij123456789"));
        assertFalse(SessionHelper.isValidateSid("abcdefghij12345678"));
        assertFalse(SessionHelper.isValidateSid(null));

        // A valid sid becomes the session id, and a new session starts with its creation and
        // access times equal.
        Session kept = SessionFactory.createRemoteSession(sid);
        assertEquals(sid, kept.getId());
        assertEquals(kept.getCreationTime(), kept.getAccessedTime());
        // "short" is not a valid sid, so the factory gives the session a new, valid one.
        String replaced = SessionFactory.createLocalSession("short").getId();
        assertTrue(SessionHelper.isValidateSid(replaced));
    }

    @Test
    public void valuesThatCannotBeSerializedAreDroppedAndTheRestReadBack() throws Exception {
        LocalSession session = SessionFactory.createLocalSession();
        // The list itself can be serialized but holds a plain Object, so writing it fails just as
        // writing a bare Object does.
        ArrayList<Object> holdsAnUnserializable = new ArrayList<Object>();
        holdsAnUnserializable.add(new Object());
        for (int i = 0; i < 8; i++) {
            session.setAttribute("a" + i, "v" + i);
        }
        session.setAttribute("list", holdsAnUnserializable);
        session.setAttribute("object", new Object());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        session.writeObject(out);
        out.close();
        // The test expects writeObject to remove the failing attribute from the live session, not
        // only to leave it out of the stream.
        assertNull(session.getAttribute("object"));

        LocalSession read = new LocalSession();
        read.readObject(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Only the eight strings remain: both "list" and "object" are dropped, so 10 attributes
        // become 8 keys.
        assertEquals(8, read.keys().length);
        for (int i = 0; i < 8; i++) {
            assertEquals("v" + i, read.getAttribute("a" + i));
        }
    }
}
