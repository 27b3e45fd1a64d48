/*
 * Stand-in for the RFID service app on the handheld and the UHF module it drives, which cannot be had here.
 * It answers each ACTION_* broadcast of DataUtils with the REPLY_* broadcast that ModuleController reads,
 * computed from a field of tags that the caller places. No password check, no lock state, no timing.
 */
package com.talrovik.rfidservice.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.talrovik.rfidservice.sdk.DataUtils.*;

public class RfidServiceStub {
    private static final int USER_BANK_BYTES = 32;

    private final Context mContext;
    private final List<Tag> field = new ArrayList<>();
    private final Map<Integer, Integer> parameters = new HashMap<>();

    private static class Tag {
        final byte[][] banks = new byte[4][];
        final float rssi;
        final float freq;

        Tag(byte[] epc, byte[] tid, float rssi, float freq) {
            banks[BANK_RESERVED] = new byte[8]; //访问密码和销毁密码
            banks[BANK_EPC] = epc;
            banks[BANK_TID] = tid;
            banks[BANK_USER] = new byte[USER_BANK_BYTES];
            this.rssi = rssi;
            this.freq = freq;
        }
    }

    public RfidServiceStub(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{ACTION_START_SERVICE, ACTION_CONNECT, ACTION_DISCONNECT,
                ACTION_READ_TAG, ACTION_WRITE_TAG, ACTION_LOCK_TAG, ACTION_INVENTORY_TAG, ACTION_INVENTORY_TAG_STOP,
                ACTION_REFRESH_MODULE, ACTION_SET_BEEP, ACTION_SET_PARAMETERS, ACTION_GET_PARAMETERS}) {
            filter.addAction(action);
        }
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * Places a tag in the reader's field.
     *
     * @param epcHex the EPC, which is also the EPC bank
     * @param tidHex the TID, which is also the TID bank
     */
    public void placeTag(String epcHex, String tidHex, float rssi, float freq) {
        field.add(new Tag(hexStrToByte(epcHex), hexStrToByte(tidHex), rssi, freq));
    }

    private Tag find(byte[] epc) {
        for (Tag tag : field) {
            if (Arrays.equals(tag.banks[BANK_EPC], epc)) {
                return tag;
            }
        }
        return null;
    }

    private void reply(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        mContext.sendBroadcast(intent);
    }

    private static Bundle success(boolean isSuccess) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_SUCCESS, isSuccess);
        return bundle;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle request = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            Tag tag = find(request.getByteArray(KEY_TAG_EPC));
            int bank = request.getInt(KEY_BANK);
            int start = request.getInt(KEY_ADDRESS) * 2;
            Bundle bundle = new Bundle();
            switch (intent.getAction()) {
                case ACTION_START_SERVICE:
                    reply(REPLY_SERVICE_START, null);
                    break;
                case ACTION_CONNECT:
                    reply(REPLY_CONNECT, success(true));
                    break;
                case ACTION_DISCONNECT:
                    reply(REPLY_DISCONNECT, success(true));
                    break;
                case ACTION_READ_TAG:
                    int end = start + request.getInt(KEY_BLOCK_COUNT) * 2;
                    if (tag == null || end > tag.banks[bank].length) {
                        reply(REPLY_ERROR, null);
                        break;
                    }
                    bundle.putByteArray(KEY_TAG_DATA, Arrays.copyOfRange(tag.banks[bank], start, end));
                    reply(REPLY_READ_TAG, bundle);
                    break;
                case ACTION_WRITE_TAG:
                    byte[] data = request.getByteArray(KEY_TAG_DATA);
                    boolean fits = tag != null && start + data.length <= tag.banks[bank].length;
                    if (fits) {
                        System.arraycopy(data, 0, tag.banks[bank], start, data.length);
                    }
                    reply(REPLY_WRITE_TAG, success(fits));
                    break;
                case ACTION_LOCK_TAG:
                    bundle.putInt(KEY_LOCK_TYPE, tag == null ? LOCK_ERR : request.getInt(KEY_LOCK_TYPE));
                    reply(REPLY_LOCK_TAG, bundle);
                    break;
                case ACTION_INVENTORY_TAG:
                    inventoryRound();
                    break;
                case ACTION_REFRESH_MODULE:
                    reply(REPLY_REFRESH_MODULE, null);
                    break;
                case ACTION_SET_BEEP:
                    reply(REPLY_SET_BEEP, null);
                    break;
                case ACTION_SET_PARAMETERS:
                    parameters.put(request.getInt(KEY_PARA_KEY), request.getInt(KEY_PARA_VALUE));
                    bundle.putInt(KEY_PARA_KEY, request.getInt(KEY_PARA_KEY));
                    bundle.putBoolean(KEY_IS_SUCCESS, true);
                    reply(REPLY_SET_PARAMETERS, bundle);
                    break;
                case ACTION_GET_PARAMETERS:
                    Integer value = parameters.get(request.getInt(KEY_PARA_KEY));
                    bundle.putInt(KEY_PARA_KEY, request.getInt(KEY_PARA_KEY));
                    bundle.putInt(KEY_PARA_VALUE, value == null ? POWER_READ_ERR : value);
                    reply(REPLY_GET_PARAMETERS, bundle);
                    break;
                default: //ACTION_INVENTORY_TAG_STOP: no reply
                    break;
            }
        }
    };

    //one REPLY_INVENTORY_TAG for each tag in the field, then REPLY_INVENTORY_TAG_END
    private void inventoryRound() {
        Integer enableTid = parameters.get(PARA_ENABLE_TID);
        for (Tag tag : field) {
            byte[] epc = tag.banks[BANK_EPC];
            byte[] epcTid = epc;
            if (enableTid != null && enableTid == 1) {
                epcTid = Arrays.copyOf(epc, epc.length + tag.banks[BANK_TID].length);
                System.arraycopy(tag.banks[BANK_TID], 0, epcTid, epc.length, tag.banks[BANK_TID].length);
            }
            Bundle bundle = new Bundle();
            bundle.putByteArray(KEY_EPC_TID, epcTid);
            bundle.putByteArray(KEY_PC, new byte[]{(byte) ((epc.length / 2) << 3), 0}); //EPC的字数在高5位
            bundle.putByte(KEY_COUNT, (byte) 1);
            bundle.putFloat(KEY_RSSI, tag.rssi);
            bundle.putFloat(KEY_FREQ, tag.freq);
            reply(REPLY_INVENTORY_TAG, bundle);
        }
        reply(REPLY_INVENTORY_TAG_END, null);
    }
}
