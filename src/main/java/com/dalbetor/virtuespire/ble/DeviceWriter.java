/*
 * Manages one BLE GATT connection: connect opens it with a fresh GattCallback from the subclass,
 * and that callback drives service discovery, then a setup queue of reads and notification
 * enables, then reports readiness. Events flow from Android's GATT callbacks through the inner
 * GattCallback to the CharacteristicCallback given to setCallback. That callback must be set
 * before connect or disconnect, since both call it without a null check. The gatt handle is shared
 * by the write helpers. The queue lives in the callback and only completion callbacks advance it,
 * so at most one queued operation is in flight. disconnect keeps the handle; close releases it.
 */
package com.dalbetor.virtuespire.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Deque;
import java.util.UUID;

/**
 * GATT connection to one device. The subclass's GattCallback finds the characteristics it needs
 * and queues the operations to run on them; they run one at a time from the head of the queue,
 * each as the previous one completes. Connection events go to the callback set with setCallback.
 */
public abstract class DeviceWriter<E extends CharacteristicCallback> {

    /**
     * Full 128-bit form, on the Bluetooth base UUID, of the descriptor that GattOperation.run
     * writes to switch notifications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    /**
     * Receives every connection, discovery, error and readiness event; null until setCallback is
     * called.
     */
    protected E characteristicCallback;
    private BluetoothDevice device;
    /**
     * Null before connect and after close; while it is null, writes return false.
     */
    private BluetoothGatt gatt;

    public DeviceWriter(Context context) {
        this.context = context;
    }

    public void setCallback(E callback) {
        characteristicCallback = callback;
    }

    protected abstract GattCallback createGattCallback();

    /**
     * autoConnect is false, so Android makes one direct connection attempt. A new GattCallback is
     * built each time, so no queue state carries over from an earlier connection.
     */
    public void connect(BluetoothDevice device) {
        this.device = device;
        characteristicCallback.onDeviceConnecting(device);
        gatt = device.connectGatt(context, false, createGattCallback());
    }

    public void disconnect() {
        // Sent even when there is no gatt; onDeviceDisconnected comes later, through
        // onConnectionStateChange.
        characteristicCallback.onDeviceDisconnecting(device);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            // Releases the Android GATT client; a later connect creates a new one.
            gatt.close();
            gatt = null;
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Returns false without starting anything when there is no connection or the
        // characteristic is null; otherwise returns Android's answer, which is false while another
        // GATT operation is pending.
        return gatt != null && characteristic != null && gatt.writeCharacteristic(characteristic);
    }

    public boolean writeValue(BluetoothGattCharacteristic characteristic, byte[] value, int offset, int length) {
        // Only value[offset, offset + length) is sent: offset 2 and length 3 send bytes 2, 3 and
        // 4. A range past the array end throws.
        characteristic.setValue(Arrays.copyOfRange(value, offset, offset + length));
        return writeCharacteristic(characteristic);
    }

    public abstract class GattCallback extends BluetoothGattCallback {
        /**
         * Null when no queue is running, so later writes do not report the device ready again.
         */
        private Deque<GattOperation> operationQueue;

        /**
         * Called once the required services are confirmed; the returned operations run head first.
         */
        protected abstract Deque<GattOperation> createOperationQueue(BluetoothGatt gatt);

        protected abstract boolean hasRequiredServices(BluetoothGatt gatt);

        /**
         * Called on disconnect, so the subclass drops characteristic references that belong to the
         * lost link.
         */
        protected abstract void clearCharacteristics();

        protected abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected abstract void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected abstract void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Called once the queue has run out, before the callback's onDeviceReady.
         */
        protected void onDeviceReady() {
            Log.i("DeviceWriter", "queue done");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A failed status is reported, and if it came with a disconnected state the disconnect
            // branch below still runs.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                characteristicCallback.onError(gatt.getDevice(), "Error on connection state change", status);
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                characteristicCallback.onDeviceConnected(gatt.getDevice());
                // The queue is not started here; it starts from onServicesDiscovered once
                // discovery completes.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Dropping the queue stops late completion callbacks from resuming setup or
                // reporting ready on a dead link.
                operationQueue = null;
                clearCharacteristics();
                characteristicCallback.onDeviceDisconnected(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                characteristicCallback.onError(gatt.getDevice(), "Error on service discovery", status);
                return;
            }
            characteristicCallback.onServicesDiscovered(gatt.getDevice(), false);
            // Otherwise the device is reported unsupported, and the outer disconnect() is called,
            // which sends onDeviceDisconnecting; the teardown then arrives here as
            // STATE_DISCONNECTED.
            if (hasRequiredServices(gatt)) {
                operationQueue = createOperationQueue(gatt);
                nextOperation(gatt);
            } else {
                characteristicCallback.onDeviceNotSupported(gatt.getDevice());
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            } else {
                characteristicCallback.onError(gatt.getDevice(), "Error on reading characteristic", status);
            }
            // Success and failure both advance the queue, so one failed read does not stall setup.
            nextOperation(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicWrite(gatt, characteristic);
            } else {
                characteristicCallback.onError(gatt.getDevice(), "Error on writing characteristic", status);
            }
            // Writes started through writeCharacteristic also end here, and while a queue is
            // running they advance it too, so callers should write only after onDeviceReady.
            nextOperation(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                characteristicCallback.onError(gatt.getDevice(), "Error on writing descriptor", status);
            }
            // There is no success hook for descriptors; completing the write only moves the queue
            // on.
            nextOperation(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A characteristic that declares both notify and indicate goes to
            // onCharacteristicNotified; only one without the notify bit counts as indicated.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                onCharacteristicNotified(gatt, characteristic);
            } else {
                onCharacteristicIndicated(gatt, characteristic);
            }
        }

        /**
         * An operation that cannot start is skipped.
         */
        private void nextOperation(BluetoothGatt gatt) {
            if (operationQueue == null) {
                return;
            }
            GattOperation operation = operationQueue.poll();
            if (operation == null) {
                // Cleared before the ready callbacks run, so a write they start ends at the null
                // check above instead of reporting ready again.
                operationQueue = null;
                onDeviceReady();
                characteristicCallback.onDeviceReady(gatt.getDevice());
            } else if (!operation.run(gatt)) {
                // With queued A, B and C, where B cannot start, A's completion tries B, and the
                // recursive call starts C at once.
                nextOperation(gatt);
            }
        }
    }

    public static class GattOperation {
        private final BluetoothGattCharacteristic characteristic;
        /**
         * True for a characteristic read, false for a notification enable.
         */
        private final boolean read;

        private GattOperation(BluetoothGattCharacteristic characteristic, boolean read) {
            this.characteristic = characteristic;
            this.read = read;
        }

        public static GattOperation read(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(characteristic, true);
        }

        /**
         * Turns notifications on locally and writes the client configuration descriptor (0x2902).
         */
        public static GattOperation enableNotifications(BluetoothGattCharacteristic characteristic) {
            return new GattOperation(characteristic, false);
        }

        /**
         * Returns whether an asynchronous operation started; true means a completion callback will
         * follow and advance the queue.
         */
        boolean run(BluetoothGatt gatt) {
            if (read) {
                return gatt.readCharacteristic(characteristic);
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // Without the descriptor no completion callback would arrive, so returning false lets
            // the queue skip ahead instead of waiting.
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }
    }
}
