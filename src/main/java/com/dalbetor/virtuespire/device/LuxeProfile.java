/*
 * Keeps a device's settings in step with a fixed 48-byte block of registers, and collects game
 * point records. onRead splits the value of characteristic A into registers using the widths in
 * registers, then passes each value to the setting whose id that register names. The value of
 * characteristic B is turned into GamePoint entries. plusClicked and minusClicked both go through
 * writeRegister. It finds the setting's register, sends a short offset-and-value command to the
 * characteristic the setting names (each setting built here with an id names characteristic C),
 * and copies the new bytes into data. Because of that copy, a block from characteristic A has to
 * be read before any write.
 */
package com.dalbetor.virtuespire.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.dalbetor.virtuespire.R;
import com.dalbetor.virtuespire.ble.DeviceWriter;
import com.dalbetor.virtuespire.ble.LuxeGattManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LuxeProfile extends Profile {

        private final static String TAG = "LuxeDevice";

        /**
         * Game points gathered from characteristic B across every read. onRead skips a point that
         * containsPoint already finds, or one whose isOrigin() is true. Only onRead adds to this
         * list and nothing in this class removes entries, so it grows from one read to the next.
         */
        private List<GamePoint> points=new ArrayList<>();

        /**
         * One entry of the register map: a name that onRead logs, a width in bytes, and the id of
         * the setting the register feeds.
         */
        class Register {

            String name;
            /**
             * onRead reads at most two bytes per register, and writeRegister treats any width
             * other than 1 as two, so only 1 and 2 are handled.
             */
            int byteCount;  // 1 is a byte, 2 is a word
            /**
             * -1 means the register has no setting. onRead still reads its bytes and writeRegister
             * still adds its width to the offset, but neither looks up a setting for it.
             */
            private int index;

            public Register(String name, int byteCount, int index) {
                this.name = name;
                this.byteCount = byteCount;
                this.index = index;
            }
        }

        /**
         * Ids 1 to 24 each occur once in registers and once among the settings built in the
         * constructor. RangeSetting.findById pairs them, and -1 is kept for registers with no
         * setting.
         */
        private static int FIRING_MODE_ID = 1;
        private static int NXL_MODE_ID = 2;
        private static int BURST_MODE_ID = 3;
        private static int SEMI_ID = 4;
        private static int CLASSIC_ID = 5;
        private static int FULL_AUTO_ID = 6;
        private static int RAMP_MODE_ID = 7;
        private static int DWELL_ID = 8;
        private static int ANTI_BOLT_STICK_ID = 9;
        private static int ABS_WAIT_ID = 10;
        private static int TRIGGER_DEBOUNCE_ID = 11;
        private static int EYE_MALFUNCTION_ROF_ID = 12;
        private static int EYE_DELAY_ID = 13;
        private static int RAMP_PERCENT_ID = 14;
        private static int RAMP_ACTIVATION_BPS_ID = 15;
        private static int RAMP_AFTER_SHOTS_ID = 16;
        private static int SOUNDS_ID = 17;
        private static int DOUBLE_TAP_ID = 18;
        private static int GAME_TIMER_ID = 19;
        private static int MAX_IDLE_TIME_ID = 20;
        private static int TIMER_MODE_ID = 21;
        private static int ANTI_BREECH_BOUNCE_ID = 22;
        private static int AUTO_SHUTDOWN_ID = 23;
        private static int TONE_ID = 24;

        /**
         * Order and widths must match the device layout exactly. A register's byte offset is the
         * sum of the widths before it, and both onRead and writeRegister compute it that way. The
         * block totals 48 bytes; for example, dwell sits at offset 2 and "rof nxl" at 6 and 7.
         * Each index here must match a setting id below.
         */
        Register[] registers= new Register[]{
                new Register("initialized", 1, -1),
                new Register("firemode", 1, FIRING_MODE_ID),
                new Register("dwell", 1, DWELL_ID),
                new Register("abs", 1, ANTI_BOLT_STICK_ID),
                new Register("rof none1", 2, -1),
                new Register("rof nxl", 2, NXL_MODE_ID),
                new Register("rof burst", 2, BURST_MODE_ID),
                new Register("rof semi", 2, SEMI_ID),
                new Register("rof classic", 2, CLASSIC_ID),
                new Register("rof fullauto", 2, FULL_AUTO_ID),
                new Register("rof ramp", 2, RAMP_MODE_ID),
                new Register("rof none2", 2, -1),
                new Register("abs wait", 1, ABS_WAIT_ID),
                new Register("trigger bounce", 1, TRIGGER_DEBOUNCE_ID),
                new Register("future4", 2, -1),
                new Register("rof mal", 1, EYE_MALFUNCTION_ROF_ID),
                new Register("eye delay", 1, EYE_DELAY_ID),
                new Register("ramp %", 2, RAMP_PERCENT_ID),
                new Register("ramp activation bps", 1, RAMP_ACTIVATION_BPS_ID),
                new Register("ramp activation shots", 1, RAMP_AFTER_SHOTS_ID),
                new Register("burts mode num shots", 1, -1),
                new Register("mech bounce", 1, -1),
                new Register("sounds", 1, SOUNDS_ID),
                new Register("eye doubletap", 1, DOUBLE_TAP_ID),
                new Register("gametimer", 2, GAME_TIMER_ID),
                new Register("max idle time", 2, MAX_IDLE_TIME_ID),
                new Register("ats", 1, -1),
                new Register("timermode", 1, TIMER_MODE_ID),
                new Register("anti breech bounce", 1, ANTI_BREECH_BOUNCE_ID),
                new Register("auto shutdown min", 1, AUTO_SHUTDOWN_ID),
                new Register("tripmeter", 2, -1),
                new Register("lubemeter", 2, -1),
                new Register("bluetooth", 1, -1),
                new Register("tone", 1, TONE_ID)
        };

        /**
         * The last block read from characteristic A, kept so writeRegister can patch the bytes it
         * sends at the same offsets. It is null until the first such read, since a field starts
         * out null.
         */
        byte[] data;

        /**
         * The three settings built with numbers above 255 (ramp %, game timer, max idle time) sit
         * on two-byte registers. A one-byte register would cut such a value to its low byte when
         * written, and could never read back more than 255.
         */
        LuxeProfile() {

                // TextSetting entries are built from a caption alone and still go into the same
                // RangeSetting array, so the settings list mixes captions with valued settings.
                RangeSetting[] ss = new RangeSetting[]{
                        new TextSetting("PROFILE"),
                        new RangeSetting(FIRING_MODE_ID, "FIRING MODE PROFILE", new String[]{"NXL Mode", "Burst", "Semi Auto", "Classic", "Full Auto", "Ramp mode"}, 0, "Select firing mode", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new MaxableSetting(NXL_MODE_ID, "NXL MODE", null, 0, 19, 250, "bps", "Set rate of fire for firing mode profile (bps)", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new MaxableSetting(BURST_MODE_ID, "BURST MODE", null, 0, 19, 250, "bps", "Set rate of fire for firing mode profile (bps)", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new MaxableSetting(SEMI_ID, "SEMI", null, 0, 19, 250, "bps", "Set rate of fire for firing mode profile (bps)", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new MaxableSetting(CLASSIC_ID, "CLASSIC", null, 0, 19, 250, "bps", "Set rate of fire for firing mode profile (bps)", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new MaxableSetting(FULL_AUTO_ID, "FULL AUTO", null, 0, 19, 250, "bps", "Set rate of fire for firing mode profile (bps)", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new MaxableSetting(RAMP_MODE_ID, "RAMPING MODE", null, 0, 19, 250, "bps", "Set rate of fire for firing mode profile (bps)", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new TextSetting("SOLENOID"),
                        new TenthsSetting(DWELL_ID, "DWELL", null, 0, 100, 250, "ms", "Dwell (ms)", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new TenthsSetting(ANTI_BOLT_STICK_ID, "ANTI BOLT STICK", null, 0, 5, 60, "ms", "Anti Bolt Stick (ms)", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new SuffixedSetting(ABS_WAIT_ID, "ABS WAIT", null, 0, 5, 60, "s", "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new TextSetting("EYE & TRIGGER"),
                        new TenthsSetting(TRIGGER_DEBOUNCE_ID, "TRIGGER DEBOUNCE", null, 1, 1, 250, "ms", "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new TenthsSetting(EYE_DELAY_ID, "EYE DELAY", null, 0, 1, 250, "ms", "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new SuffixedSetting(EYE_MALFUNCTION_ROF_ID, "EYE MALFUNCTION ROF", null, 0, 5, 15, "bps", "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new RangeSetting(ANTI_BREECH_BOUNCE_ID, "ANTI BREECH BOUNCE", new String[]{"Off", "Low", "Med", "High", "Max"}, 0, 1, 5, "", LuxeGattManager.LUXE_CHAR_C_UUID),

                        new TextSetting("RAMP SETTINGS"),
                        new SuffixedSetting(RAMP_PERCENT_ID, "RAMP %", null, 0, 10, 400, "%", "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new SuffixedSetting(RAMP_ACTIVATION_BPS_ID, "RAMP ACTIVATION BPS", null, 0, 5, 15, "bps", "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new SuffixedSetting(RAMP_AFTER_SHOTS_ID, "RAMP AFTER SHOTS", null, 0, 1, 10, "", "", LuxeGattManager.LUXE_CHAR_C_UUID),

                        new TextSetting("TIMERS"),
                        new TimeSetting(GAME_TIMER_ID, "GAME TIMER", null, 1, 120, 1800, "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new SuffixedSetting(MAX_IDLE_TIME_ID, "MAX IDLE TIME", null, 1, 5, 600, "s", "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new RangeSetting(TIMER_MODE_ID, "TIMER MODE", new String[]{"Point Timer", "Game Timer"}, 0, 1, 2, "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new SuffixedSetting(AUTO_SHUTDOWN_ID, "AUTO SHUTDOWN TIME", null, 1, 2, 20, "min", "", LuxeGattManager.LUXE_CHAR_C_UUID),


                        new TextSetting("GENERAL"),
                        new RangeSetting(SOUNDS_ID, "SOUNDS", new String[]{"Off", "On"}, 0, 0, 1, "", LuxeGattManager.LUXE_CHAR_C_UUID),
                        new RangeSetting(DOUBLE_TAP_ID, "DOUBLE TAP", new String[]{"Eye Off", "Reset Timer"}, 0, 0, 1, "", LuxeGattManager.LUXE_CHAR_C_UUID),

                        new SuffixedSetting(TONE_ID, "AUDIO TONE", null, 1, 1, 30, "", "", LuxeGattManager.LUXE_CHAR_C_UUID)
                };
                // Profile's constructor runs before this body and creates the empty list, so this
                // appends the array in its order.
                settings.addAll(Arrays.asList(ss));
        }



        /**
         * Returns the bytes at i and i+1 as a little-endian buffer, or null when either index
         * falls past the end, so a caller never sees half a word. Callers read it with
         * getShort(0), which ignores the buffer's position. For example, the bytes 0x05 0x00 give
         * 5.
         */
        private ByteBuffer readWord(byte[] d, int i) {
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.order(ByteOrder.LITTLE_ENDIAN);

                if (i >= d.length)
                        return null;
                bb.put(d[i++]);
                if (i >= d.length)
                        return null;
                bb.put(d[i++]);
                return bb;
        }


    /**
     * Uses the Luxe layout in place of the default one from Profile.
     */
    @Override
    public int getLayoutId() {
        return R.layout.profile_luxe;
    }

    /**
     * Only characteristics A and B are decoded, and a value from any other UUID is ignored.
     * Profile.onRead, by contrast, matches settings by UUID.
     */
    @Override
    public void onRead(BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "onRead()");
        UUID uuid = characteristic.getUuid();
        if (uuid.compareTo(LuxeGattManager.LUXE_CHAR_A_UUID) == 0) {

            // This replaces the stored block. The register loop below indexes straight into it, so
            // the value must hold at least the 48 bytes the registers span.
            data = characteristic.getValue();

            int iData = 0;
            for (int i=0;i<registers.length;i++) {
                Register r = registers[i];
                // The buffer starts zeroed, so a one-byte register reads as unsigned: 0xC8 alone
                // gives 200. A two-byte register is low byte first: 0x2C 0x01 gives 300. getShort
                // is signed, so a word from 0x8000 up comes out negative.
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put(data[iData++]);
                if (r.byteCount > 1)
                    bb.put(data[iData++]);
                short x = bb.getShort(0);
                Log.i(TAG, r.name +  ": " + x);
                if (r.index >= 0) {
                    RangeSetting.findById(settings, r.index).setValue(x);
                }
            }
        }

        // This is tested separately from characteristic A. The date is taken once, so every point
        // decoded from one value shares the same timestamp.
        if (uuid.compareTo(LuxeGattManager.LUXE_CHAR_B_UUID) == 0) {
            Date date = new Date();
            byte[] d = characteristic.getValue();
            int i = 0;
            ByteBuffer bb;
            // each point is three little-endian words: shots, time, magic
            while (true) {
                // A value whose length isn't a multiple of six loses its trailing partial record.
                // With 10 bytes, one point comes from bytes 0 to 5; the read at offset 10 then
                // returns null and bytes 6 to 9 are dropped. An empty value yields no points.
                bb = readWord(d, i);
                i = i + 2;
                if (bb == null)
                    break;
                short shots = bb.getShort(0);

                bb = readWord(d, i);
                i = i + 2;
                if (bb == null)
                    break;
                short time = bb.getShort(0);

                bb = readWord(d, i);
                i = i + 2;
                if (bb == null)
                    break;
                short magic = bb.getShort(0);
                GamePoint gamePoint = new GamePoint(shots, time, magic, date);

                // The log line below still runs for a point that is skipped here.
                if (!GamePoint.containsPoint(points, gamePoint) && !gamePoint.isOrigin())
                    points.add(gamePoint);
                Log.i(TAG, "Point data: shots " + shots + " time " + time + " magic " + magic);

                // Ends the loop as soon as all bytes are used up exactly. Without it, the next
                // readWord would return null and end the loop the same way.
                if (i >= d.length)
                    break;
            }
        }
    }

    /**
     * Sends the setting's value to the first characteristic whose UUID matches. counter walks the
     * register widths to give each register its block offset, the same offsets onRead reads. A
     * setting with no matching characteristic or register sends nothing.
     */
    private void writeRegister(DeviceWriter deviceWriter, ArrayList<BluetoothGattCharacteristic> characteristics, RangeSetting rangeSetting) {
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().compareTo(rangeSetting.getUuid()) == 0) {

                int counter = 0;
                for (int i=0;i<registers.length;i++) {
                    Register r = registers[i];
                    // The match uses object identity with the instance findById returns, so
                    // rangeSetting must be the very object held in settings, not another one with
                    // the same id.
                    if (r.index >= 0 && rangeSetting == RangeSetting.findById(settings, r.index)) {
                        // command: 0xAA marker, register offset, value bytes low byte first
                        ByteBuffer bb;
                        byte[] b;
                        // A one-byte register gets a three-byte command. The cast keeps only the
                        // low 8 bits, so a value of 300 would go out as 0x2C, which is 44.
                        if (r.byteCount == 1) {
                            b = new byte[3];
                            bb = ByteBuffer.allocate(1);
                            bb.put((byte)rangeSetting.getValue());
                            data[counter] = bb.get(0);
                            b[0] = (byte)0xaa;
                            b[1] = (byte)counter;
                            b[2] = bb.get(0);
                        } else {
                            b = new byte[4];
                            bb = ByteBuffer.allocate(2);
                            // putShort writes big-endian by default, so index 1 holds the low byte
                            // and index 0 the high byte, and reading them in that order gives
                            // low-first bytes on the wire and in data. Example: NXL at offset 6
                            // set to 250 (0x00FA) sends AA 06 FA 00, and data[6] and data[7]
                            // become 0xFA and 0x00, which onRead reads back as 250.
                            bb.putShort((short)rangeSetting.getValue());
                            data[counter] = bb.get(1);
                            data[counter+1] = bb.get(0);
                            b[0] = (byte)0xaa;
                            b[1] = (byte)counter;
                            b[2] = bb.get(1);
                            b[3] = bb.get(0);
                        }
                        // data has already been changed at this point, whatever writeValue
                        // returns.
                        boolean x = deviceWriter.writeValue(characteristic, b, 0, b.length);
                        Log.i(TAG, "characteristics was written " + x + " index " + counter);
                    }
                    // Added for every register, matched or not, so counter always holds the offset
                    // of the next register.
                    counter += r.byteCount;
                }
                // Stops after the first characteristic with the setting's UUID, even when no
                // register matched.
                return;
            }
        }
    }


    /**
     * Both buttons send the same command. Neither method changes the value; they write whatever
     * rangeSetting holds at the time of the call.
     */
    @Override
    public void minusClicked(DeviceWriter deviceWriter, ArrayList<BluetoothGattCharacteristic> characteristics, RangeSetting rangeSetting) {
        Log.i(TAG, "minusClicked()");
        writeRegister(deviceWriter, characteristics, rangeSetting);
    }

    @Override
    public void plusClicked(DeviceWriter deviceWriter, ArrayList<BluetoothGattCharacteristic> characteristics, RangeSetting rangeSetting) {
        Log.i(TAG, "plusClicked()");
        writeRegister(deviceWriter, characteristics, rangeSetting);
    }
}
