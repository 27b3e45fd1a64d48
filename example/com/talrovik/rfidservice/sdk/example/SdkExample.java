/*
 * Walks an app through each ModuleController request once under Robolectric, with RfidServiceStub
 * answering, and prints every listener callback instead of asserting on it. Each request only
 * posts a broadcast, and its replies become callbacks when idle() drains the main looper, so each
 * group of requests is followed by idle(). The listener's counter is the only shared state: it
 * ends the repeating inventory, and without that the idle() after moduleInventoryTag() would not
 * return.
 */
package com.talrovik.rfidservice.sdk.example;

import android.content.Context;
import android.os.Looper;

import com.talrovik.rfidservice.sdk.ModuleController;
import com.talrovik.rfidservice.stub.RfidServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.talrovik.rfidservice.sdk.DataUtils.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK from an app's side, once through each call. Here Robolectric stands in for Android and
 * RfidServiceStub for the RFID service app; on the handheld only the calls on ModuleController remain.
 * Run it with: mvn -B -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static final String EPC = "300833b2ddd9014000000001";
    private static final byte[] PASSWORD = new byte[4]; //访问密码 00000000

    private ModuleController controller;
    /**
     * Counts onInventoryTag callbacks across rounds; each round reports each of the three placed
     * tags once, so the ninth call closes the third round.
     */
    private int inventoried = 0;

    //prints every callback; stops the inventory after three rounds of the three tags
    private final ModuleController.DataListener listener = new ModuleController.DataListener() {
        public void onServiceStarted() { System.out.println("onServiceStarted()"); }
        public void onError() { System.out.println("onError()"); }
        public void onConnect(boolean isSuccess) { System.out.println("onConnect(" + isSuccess + ")"); }
        public void onDisConnect(boolean isSuccess) { System.out.println("onDisConnect(" + isSuccess + ")"); }
        public void onReadTag(byte[] tagData) { System.out.println("onReadTag(" + byteToHexStr(tagData) + ") = \"" + byteToASCIIStr(tagData) + "\""); }
        public void onWriteTag(boolean isSuccess) { System.out.println("onWriteTag(" + isSuccess + ")"); }
        public void onLockTag(int lockType) { System.out.println("onLockTag(" + lockType + ")"); }
        public void onInventoryTag(byte[] epcTid, byte[] pc, byte count, float rssi, float freq) {
            System.out.println("onInventoryTag(" + byteToHexStr(epcTid) + ", " + byteToHexStr(pc) + ", " + count + ", " + rssi + ", " + freq + ")");
            // The controller starts a new round after each one ends, so this stop is what lets the
            // main looper run empty and idle() return.
            if (++inventoried == 9) {
                controller.moduleStopInventoryTag();
            }
        }
        public void onRefreshModule() { System.out.println("onRefreshModule()"); }
        public void onSetBeep() { System.out.println("onSetBeep()"); }
        public void onSetParameters(int paraKey, boolean isSuccess) { System.out.println("onSetParameters(" + paraKey + ", " + isSuccess + ")"); }
        public void onGetParameters(int paraKey, int paraValue) { System.out.println("onGetParameters(" + paraKey + ", " + paraValue + ")"); }
    };

    //lets the broadcasts and their replies run, as the app's main thread would
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runThroughTheCalls() {
        Context context = RuntimeEnvironment.getApplication();
        RfidServiceStub service = new RfidServiceStub(context);
        service.placeTag(EPC, "e2003412013a0100", -48.5f, 920.625f);
        service.placeTag("300833b2ddd9014000000002", "e2003412013a0200", -61.0f, 922.375f);
        service.placeTag("e28011606000020d1f2a3b4c", "e28011602000761a", -55.5f, 921.125f);

        // Starts the service and connects; onServiceStarted() and onConnect(true) are printed only
        // once idle() delivers the replies.
        controller = ModuleController.getInstance(context, listener);
        idle();

        controller.moduleInventoryTag();
        idle();
        // Each tag appears once here, with its count summed over the three rounds, not once per
        // report.
        System.out.println("tagList = " + controller.tagList);

        // Requests are handled in the order they were sent, so the read of two words from word 0
        // of the user bank returns the four ASCII bytes just written and prints RFID.
        controller.moduleWriteTag(BANK_USER, 0, asciiStrToByte("RFID"), PASSWORD, hexStrToByte(EPC));
        controller.moduleReadTag(BANK_USER, 0, 2, PASSWORD, hexStrToByte(EPC));
        controller.moduleLockTag(MEMBANK_USER, LOCK_TYPE_LOCK, PASSWORD, hexStrToByte(EPC));
        controller.moduleSetParameters(PARA_POWER, 26);
        controller.moduleGetParameters(PARA_POWER);
        controller.moduleSetBeep(false);
        controller.moduleRefreshModule();
        // No placed tag has this EPC, so the stub answers with an error and onError() is printed
        // instead of onReadTag.
        controller.moduleReadTag(BANK_EPC, 2, 6, PASSWORD, hexStrToByte("303a19459c42dc798eeccc9c")); //不在场内的标签
        idle();

        controller.close();
        idle();
    }
}
