/*
 * Runs ModuleController against RfidServiceStub under Robolectric and asserts, for each request,
 * the exact callbacks it causes and the broadcasts it sends. connect() places two tags and
 * finishes the start and connect exchange before every test, and close() ends the controller after
 * it. The recorder turns each callback into a string in calls; callsAfter clears that list, runs
 * one request and drains the looper, so only that request's callbacks remain. sent() counts
 * requests by action among all broadcasts the application has sent.
 */
package com.talrovik.rfidservice.sdk;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.talrovik.rfidservice.stub.RfidServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.talrovik.rfidservice.sdk.DataUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModuleControllerTest {
    private static final String EPC1 = "300833b2ddd9014000000001";
    private static final String TID1 = "e2003412013a0100";
    private static final String EPC2 = "300833b2ddd9014000000002";
    private static final String TID2 = "e2003412013a0200";
    private static final byte[] PASSWORD = new byte[4];

    private final List<String> calls = new ArrayList<>();
    private final ModuleController.DataListener recorder = new ModuleController.DataListener() {
        public void onServiceStarted() { calls.add("serviceStarted"); }
        public void onError() { calls.add("error"); }
        public void onConnect(boolean isSuccess) { calls.add("connect " + isSuccess); }
        public void onDisConnect(boolean isSuccess) { calls.add("disConnect " + isSuccess); }
        public void onReadTag(byte[] tagData) { calls.add("readTag " + byteToHexStr(tagData)); }
        public void onWriteTag(boolean isSuccess) { calls.add("writeTag " + isSuccess); }
        public void onLockTag(int lockType) { calls.add("lockTag " + lockType); }
        public void onInventoryTag(byte[] epcTid, byte[] pc, byte count, float rssi, float freq) {
            calls.add("inventoryTag " + byteToHexStr(epcTid) + " " + byteToHexStr(pc) + " " + count + " " + rssi + " " + freq);
        }
        public void onRefreshModule() { calls.add("refreshModule"); }
        public void onSetBeep() { calls.add("setBeep"); }
        public void onSetParameters(int paraKey, boolean isSuccess) { calls.add("setParameters " + paraKey + " " + isSuccess); }
        public void onGetParameters(int paraKey, int paraValue) { calls.add("getParameters " + paraKey + " " + paraValue); }
    };

    private Application app;
    private RfidServiceStub service;
    private ModuleController controller;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        service = new RfidServiceStub(app);
        service.placeTag(EPC1, TID1, -48.5f, 920.625f);
        service.placeTag(EPC2, TID2, -61.0f, 922.375f);
        controller = ModuleController.getInstance(app, recorder);
        idle();
    }

    @After
    public void close() {
        controller.close();
        idle();
    }

    //bounded, so that an inventory that never stops fails the test instead of hanging it
    private static void idle() {
        for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private List<String> callsAfter(Runnable request) {
        calls.clear();
        request.run();
        idle();
        return calls;
    }

    private long sent(String action) {
        // The list holds every broadcast since the test began, including those of connect() and
        // the stub's replies; callsAfter does not reset it, and only the given action is counted.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    private void runInventoryRounds(int rounds) {
        controller.moduleInventoryTag();
        // Each round's end makes the controller send ACTION_INVENTORY_TAG again, so for rounds = 3
        // the loop stops when the fourth request is sent, before the stub has answered it.
        for (int i = 0; i < 200 && sent(ACTION_INVENTORY_TAG) <= rounds; i++) { //停在第rounds+1次盘存指令
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The fourth round's replies then arrive after this stop and give no callbacks, so exactly
        // rounds rounds are recorded.
        controller.moduleStopInventoryTag();
        idle();
    }

    @Test
    public void startsTheServiceConnectsAndReportsAnExistingConnectionAgain() {
        assertEquals(Arrays.asList("serviceStarted", "connect true"), calls);

        calls.clear();
        ModuleController.getInstance(new ContextWrapper(app), recorder); //如Activity重建后的新上下文
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("serviceStarted", "connect true"), calls);
        // The repeated callbacks come without a second connect request: the single ACTION_CONNECT
        // is the one from connect().
        assertEquals(1, sent(ACTION_CONNECT));
    }

    @Test
    public void aFailedConnectIsNotReportedAsConnectedAndIsTriedAgain() {
        // A forged failed reply must leave the controller unconnected, so the next getInstance
        // sends ACTION_CONNECT a second time.
        app.sendBroadcast(new Intent(REPLY_CONNECT).putExtra(KEY_IS_SUCCESS, false));
        idle();
        ModuleController.getInstance(app, recorder);
        idle();
        assertEquals(2, sent(ACTION_CONNECT));
    }

    @Test
    public void aLaterServiceStartWhileConnectedDoesNotConnectAgain() {
        assertEquals(Collections.singletonList("serviceStarted"),
                callsAfter(() -> app.sendBroadcast(new Intent(REPLY_SERVICE_START))));
    }

    @Test
    public void readsTheWordsOfABankOfTheNamedTag() {
        // TID1 is 8 bytes; word 2 starts at byte 4 and two words end at byte 8, so the read
        // returns the last four bytes, 013a0100.
        assertEquals(Collections.singletonList("readTag 013a0100"),
                callsAfter(() -> controller.moduleReadTag(BANK_TID, 2, 2, PASSWORD, hexStrToByte(EPC1))));
    }

    @Test
    public void writesWordsThatALaterReadReturns() {
        // The user bank starts as 32 zero bytes; writing two words at word 1 fills bytes 2 to 5,
        // so reading words 0 to 2 gives 0000 then the written cafe0042.
        assertEquals(Collections.singletonList("writeTag true"),
                callsAfter(() -> controller.moduleWriteTag(BANK_USER, 1, hexStrToByte("cafe0042"), PASSWORD, hexStrToByte(EPC2))));
        assertEquals(Collections.singletonList("readTag 0000cafe0042"),
                callsAfter(() -> controller.moduleReadTag(BANK_USER, 0, 3, PASSWORD, hexStrToByte(EPC2))));
    }

    @Test
    public void locksATagWithTheTypeAskedFor() {
        assertEquals(Collections.singletonList("lockTag " + LOCK_TYPE_PERMANENT_LOCK),
                callsAfter(() -> controller.moduleLockTag(MEMBANK_USER, LOCK_TYPE_PERMANENT_LOCK, PASSWORD, hexStrToByte(EPC1))));
    }

    @Test
    public void inventoryReportsEachTagRoundAfterRoundAndCountsThemOnceInTagList() {
        calls.clear();
        runInventoryRounds(3);
        // Round one opens with the setBeep callback that starting the inventory brings; later
        // rounds carry only the tag reports. PC 3000 holds the 12-byte EPC as 6 words shifted left
        // by 3, 0x30.
        List<String> round = Arrays.asList("setBeep",
                "inventoryTag " + EPC1 + " 3000 1 -48.5 920.625", "inventoryTag " + EPC2 + " 3000 1 -61.0 922.375");
        assertEquals(round, calls.subList(0, 3));
        assertEquals(round.subList(1, 3), calls.subList(3, 5));
        assertEquals(round.subList(1, 3), calls.subList(5, 7));
        // Reports merge in tagList: two entries in first-seen order, each count summed over three
        // rounds to 3 and kept as a string.
        assertEquals(2, controller.tagList.size());
        assertEquals(EPC1, controller.tagList.get(0).get(KEY_EPC_TID));
        assertEquals("3", controller.tagList.get(0).get(KEY_COUNT));
        assertEquals("3", controller.tagList.get(1).get(KEY_COUNT));
    }

    @Test
    public void tagListKeysOnEpcAndTid() {
        // Same EPC as the first tag but TID2: with PARA_ENABLE_TID at 1 the key is EPC followed by
        // TID, so this tag gets its own third entry.
        service.placeTag(EPC1, TID2, -70.0f, 924.125f);
        // Sent before the inventory request and handled first, so the first round already reports
        // EPC plus TID.
        controller.moduleSetParameters(PARA_ENABLE_TID, 1);
        runInventoryRounds(2);
        List<String> keys = new ArrayList<>();
        for (HashMap<String, String> tag : controller.tagList) {
            keys.add(tag.get(KEY_EPC_TID) + " " + tag.get(KEY_COUNT));
        }
        assertEquals(Arrays.asList(EPC1 + TID1 + " 2", EPC2 + TID2 + " 2", EPC1 + TID2 + " 2"), keys);
    }

    @Test
    public void inventoryRepliesAfterTheStopReachNoCallbackAndAreNotAskedAgain() {
        List<String> after = callsAfter(() -> {
            // The stop is sent before the stub answers the start, so that round's replies all come
            // after it: no inventoryTag callback, an empty tagList and no further round. The two
            // setBeep callbacks belong to the start and the stop.
            controller.moduleInventoryTag();
            controller.moduleStopInventoryTag();
        });
        assertEquals(Arrays.asList("setBeep", "setBeep"), after);
        assertTrue(controller.tagList.isEmpty());
        assertEquals(1, sent(ACTION_INVENTORY_TAG));
    }

    @Test
    public void refreshesTheModule() {
        assertEquals(Collections.singletonList("refreshModule"), callsAfter(() -> controller.moduleRefreshModule()));
    }

    @Test
    public void switchesTheBeep() {
        assertEquals(Collections.singletonList("setBeep"), callsAfter(() -> controller.moduleSetBeep(false)));
        // Index 4 follows the four broadcasts of the start and connect exchange in connect(), so
        // it is the beep request, whose switch must carry false.
        assertFalse(shadowOf(app).getBroadcastIntents().get(4).getBooleanExtra(KEY_ON_OFF, true));
    }

    @Test
    public void setsAParameter() {
        assertEquals(Collections.singletonList("setParameters " + PARA_POWER + " true"),
                callsAfter(() -> controller.moduleSetParameters(PARA_POWER, 26)));
    }

    @Test
    public void readsAParameterBackOrItsErrorValue() {
        // Nothing has set PARA_SESSION, so the stub answers POWER_READ_ERR; once PARA_POWER is set
        // to 26, reading it gives 26.
        assertEquals(Collections.singletonList("getParameters " + PARA_SESSION + " " + POWER_READ_ERR),
                callsAfter(() -> controller.moduleGetParameters(PARA_SESSION)));
        controller.moduleSetParameters(PARA_POWER, 26);
        idle();
        assertEquals(Collections.singletonList("getParameters " + PARA_POWER + " 26"),
                callsAfter(() -> controller.moduleGetParameters(PARA_POWER)));
    }

    @Test
    public void reportsRequestsTheServiceCannotCarryOut() {
        byte[] absent = hexStrToByte("300833b2ddd90140000000ff");
        assertEquals(Collections.singletonList("error"),
                callsAfter(() -> controller.moduleReadTag(BANK_EPC, 0, 2, PASSWORD, absent)));
        // Here only the range fails: word 2 starts at byte 4 and three words end at byte 10, past
        // TID1's 8 bytes, which also gives error.
        assertEquals(Collections.singletonList("error"),
                callsAfter(() -> controller.moduleReadTag(BANK_TID, 2, 3, PASSWORD, hexStrToByte(EPC1))));
        assertEquals(Collections.singletonList("writeTag false"),
                callsAfter(() -> controller.moduleWriteTag(BANK_USER, 0, hexStrToByte("cafe"), PASSWORD, absent)));
        assertEquals(Collections.singletonList("lockTag " + LOCK_ERR),
                callsAfter(() -> controller.moduleLockTag(MEMBANK_EPC, LOCK_TYPE_LOCK, PASSWORD, absent)));
    }

    @Test
    public void closeStopsInventoryDisconnectsAndEndsTheCallbacks() {
        controller.moduleInventoryTag();
        // One task runs so the inventory is under way when close() comes; close must send one stop
        // and one disconnect, deliver no callback, not even disConnect, and unregister the
        // receiver for REPLY_INVENTORY_TAG.
        shadowOf(Looper.getMainLooper()).runOneTask();
        List<String> after = callsAfter(() -> controller.close());
        assertEquals(Collections.emptyList(), after);
        assertEquals(1, sent(ACTION_INVENTORY_TAG_STOP));
        assertEquals(1, sent(ACTION_DISCONNECT));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(REPLY_INVENTORY_TAG)));
    }
}
