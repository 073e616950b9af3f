/*
 * Drives a BLE GATT link to one device, the one whose MAC address is in mDTO, by running commands
 * that queue characteristic and descriptor reads, writes and notification subscriptions. A public
 * method wraps a request in a BTCommand subclass and hands it to executeCommand. The command's
 * doCommand records how many responses it expects per UUID, adds itself to the matching responder
 * queue and queues GattOperations, which run against a BTConnection wrapping BluetoothGatt. Each
 * GATT callback is routed by UUID to the first waiting command that claims it. That command
 * decrements its counter, runs its hook (which may chain further operations), advances to the next
 * operation and completes once every counter is zero. Commands run only after connection and
 * service discovery have filled mBTServices, where they look services up by UUID string.
 */
package com.tordaro.blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tordaro.blue.database.BTCapDTO;
import com.tordaro.blue.util.ZLog;
import com.google.api.client.util.Charsets;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Abstract and bound to one device through mDTO.macAddress, which isConnected, createConnection,
 * getRemoteDeviceName and getRemoteDeviceAddress all use. Queuing, timeouts and completion come
 * from the base class; everything Bluetooth-specific lives here.
 */
public abstract class BTTransport extends AdvertisingPacketTransport {
	private static final String TAG = "BTTransport";

	/**
	 * Filled lazily by initialiseBLE from the BluetoothManager; stays null when the system offers
	 * no Bluetooth adapter, and is never reassigned once set.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Also filled lazily by initialiseBLE. isConnected uses it for the per-profile connection
	 * state, which the adapter alone does not report.
	 */
	private BluetoothManager mBluetoothManager;


	/**
	 * Keyed by UUID.toString(), the lowercase hyphenated form, so the string literals the commands
	 * pass to get() must match that form exactly or the lookup returns null. Filled in
	 * onServicesDiscovered and cleared after a clean disconnect.
	 */
	protected Map<String, BluetoothGattService> mBTServices = new HashMap<String, BluetoothGattService>();

	

	private Map<UUID, BluetoothGattCharacteristic> mBluetoothCharacteristics = new HashMap<UUID, BluetoothGattCharacteristic>();

	/**
	 * Only logs and dumps the intents it receives; the filter built in registerBroadcastReceiver
	 * limits it to a single action.
	 */
	private final BroadcastReceiver mBTBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ZLog.INFO(TAG, "BTCommsService.BroadcastReceiver.onReceive('" + action + "', <intent>)");
			dumpIntentContents(intent);
		}
	};
	/**
	 * Source of the device MAC address used for every connection and log line, and of the cap id
	 * put into broadcast extras.
	 */
	private final BTCapDTO mDTO;

	/**
	 * initialiseBLE's result is ignored, so construction succeeds even without an adapter; later
	 * calls that touch mBluetoothAdapter then depend on it having been found.
	 */
	protected BTTransport(Context context, BTCapDTO dto) {
		super(context);
		mDTO = dto;
		
		initialiseBLE();
		registerBroadcastReceiver();
	}
	
	/**
	 * Asks the system for the current GATT connection state of this device instead of tracking it
	 * locally. Only STATE_CONNECTED gives true; connecting, disconnecting and unknown states all
	 * give false.
	 */
	protected boolean isConnected() {
		boolean connected = false;
		
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed MAC string; the
			// catch below turns that into a false result.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDTO.macAddress);
			int state = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
			String stateStr = "unknown";
			if (BluetoothProfile.STATE_CONNECTED == state) {
				stateStr = "connected";
			} else if (BluetoothProfile.STATE_CONNECTING == state) {
				stateStr = "connecting";
			} else if (BluetoothProfile.STATE_DISCONNECTED == state) {
				stateStr = "disconnected";
			} else if (BluetoothProfile.STATE_DISCONNECTING == state) {
				stateStr = "disconnecting";
			}
			ZLog.WARNING(TAG, "Checking current connection status: " + stateStr);
			connected = BluetoothProfile.STATE_CONNECTED == state;
		} catch (IllegalArgumentException ex) {
			ZLog.ERROR(TAG, "Invalid MAC address or BluetoothAdapter is null - unsuccessful connection");
			connected = false;
		}
		return connected;
	}
	/**
	 * True once a discovery has put services into the map and no clean disconnect has cleared it
	 * since.
	 */
	private boolean hasServices() {
		return !mBTServices.isEmpty();
	}

	/**
	 * Only cancels the queued commands through the base class; no GATT disconnect or close call is
	 * made here.
	 */
	public void disconnectFromCap() {
		cancelQueuedCommands();
	}

	/**
	 * Registered in the constructor with the base class context; the receiver stays registered for
	 * the life of that context unless unregistered elsewhere.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tordaro.blue.ACTION_GATT_SERVICES_DISCOVERED");
		getContext().registerReceiver(mBTBroadcastReceiver, filter);
	}

	/**
	 * Idempotent: each reference is fetched only while still null, so repeated calls keep existing
	 * references. Returns false when the Bluetooth system service is missing or the manager has no
	 * adapter, and true only with a usable adapter.
	 */
	public boolean initialiseBLE() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			// Uses the application-wide context rather than the context passed to the constructor.
			mBluetoothManager = (BluetoothManager) TordaroApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}

		return mBluetoothAdapter != null;
	}

	/**
	 * Responder queues, one map per kind of GATT callback, keyed by characteristic or descriptor
	 * UUID. A command appears in a queue once for each request it has issued for that UUID, and
	 * the callback for that UUID is offered to the queued commands in order.
	 */
	private Map<UUID, Queue<BTCommand>> mCharacteristicWrittenResponseMap = new ConcurrentHashMap<UUID, Queue<BTCommand>>();
	private Map<UUID, Queue<BTCommand>> mCharacteristicReadResponseMap = new ConcurrentHashMap<UUID, Queue<BTCommand>>();
	/**
	 * Unlike the other maps, entries here are notified of every change, not just the first match,
	 * and they stay until the command unsubscribes or its hook returns false.
	 */
	private Map<UUID, Queue<BTCommand>> mCharacteristicChangedSubscriptionMap = new ConcurrentHashMap<UUID, Queue<BTCommand>>();
	/**
	 * A plain LinkedList, not keyed by UUID, because a reliable write completion carries no
	 * characteristic.
	 */
	private Queue<BTCommand> mReliableWriteResponseQueue = new LinkedList<BTCommand>();
	private Map<UUID, Queue<BTCommand>> mDescriptorReadResponseMap = new ConcurrentHashMap<UUID, Queue<BTCommand>>();
	private Map<UUID, Queue<BTCommand>> mDescriptorWrittenResponseMap = new ConcurrentHashMap<UUID, Queue<BTCommand>>();


	/**
	 * Every GATT result arrives here. Connection state changes drive discovery and cleanup; all
	 * other callbacks only route by UUID to the responder queues filled by the BTCommand request
	 * methods.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			String stateStr = "unknown";
			if (BluetoothProfile.STATE_CONNECTED == newState) {
				stateStr = "connected";
			} else if (BluetoothProfile.STATE_CONNECTING == newState) {
				stateStr = "connecting";
			} else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
				stateStr = "disconnected";
			} else if (BluetoothProfile.STATE_DISCONNECTING == newState) {
				stateStr = "disconnecting";
			}

			ZLog.DEBUG(TAG, "Connection state change: Cap '" + mDTO.macAddress + "', with status " + status + ", is now " + stateStr);
			// GATT_SUCCESS only says the state change itself went cleanly; newState then tells
			// whether the link came up or went down.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// This status means: "The requested operation was successfully
				// completed."
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					ZLog.DEBUG(TAG, "Gatt now disconnected, closing");
					onDisconnected(status);
					// After close the BluetoothGatt cannot be reused, so the next connection has
					// to come from createConnection.
					gatt.close();
					// Dropped so no command looks up services from a link that is gone; the next
					// discovery fills the map again.
					mBTServices.clear();
	
				} else if (BluetoothProfile.STATE_CONNECTED == newState) {
					onConnected();
					// Commands are not run here: they need the service map, so they start only in
					// onServicesDiscovered.
					gatt.discoverServices();
				}
			} else {
				// Any non-success status is handled as a lost link: the base class is told and the
				// GATT client is closed, and the command timeout is relied on for a retry.
				onDisconnected(status);
				gatt.close();
				// Connection error; the command timeout may retry the connection and command.
				ZLog.WARNING(TAG, "Gatt connection failure, status was " + status + " timeout may retry the connection and command");
			}
		}

		// New services discovered
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			ZLog.DEBUG(TAG, "Cap " + mDTO.macAddress + ":BluetoothGattCallback.onServicesDiscovered(...," + status + ")");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				ZLog.DEBUG(TAG, "Services retrieved, running next command");
				// Wraps the GATT object handed to this callback, so queued operations run on the
				// link that has just been discovered.
				BTConnection connection = new BTConnection(gatt);
				// The services must be stored before runNextCommand, because a command's doCommand
				// looks them up at once and would get null otherwise.
				compileServicesIntoMap(gatt.getServices());
				// Restarts the connection timeout now that the link is usable, then starts the
				// queued commands.
				resetTimeoutConnection();
				runNextCommand(connection);
			} else {
				// On a failed discovery no command is started; recovery is left to the timeouts.
				ZLog.DEBUG(TAG, "Didn't retrieve services, status was " + status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			ZLog.DEBUG(TAG, "Cap " + mDTO.macAddress + ":BluetoothGattCallback.onCharacteristicWrite(...," + characteristic.getUuid().toString() + "," + status + ")");
			// Only commands that asked to write this characteristic's UUID are offered the result.
			Queue<BTCommand> cmds = mCharacteristicWrittenResponseMap.get(characteristic.getUuid());
			if (cmds != null) {
				// ConcurrentLinkedQueue iterators are weakly consistent, so a command that removes
				// itself from this queue during its handler does not break the loop.
				for (BTCommand cmd : cmds) {
					// The first command that claims the response (returns true) consumes it; later
					// commands waiting on the same UUID keep waiting for their own response.
					if (cmd.onCharacteristicWritten(characteristic, status)) {
						break;
					}
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			ZLog.DEBUG(TAG, "Cap " + mDTO.macAddress + ":BluetoothGattCallback.onCharacteristicRead(...," + characteristic.getUuid().toString() + "," + status + ")");
			// Same routing as writes, using the read responder queue; a read value goes to the
			// first command that still counts a pending read for that UUID.
			Queue<BTCommand> cmds = mCharacteristicReadResponseMap.get(characteristic.getUuid());
			if (cmds != null) {
				for (BTCommand cmd : cmds) {
					if (cmd.onCharacteristicRead(characteristic, status)) {
						break;
					}
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			ZLog.DEBUG(TAG, "Cap " + mDTO.macAddress + ":BluetoothGattCallback.onDescriptorWrite(...," + descriptor.getUuid().toString() + "," + status + ")");
			// Descriptor writes include the client configuration writes made when subscribing or
			// unsubscribing, so notification setup is acknowledged here.
			Queue<BTCommand> cmds = mDescriptorWrittenResponseMap.get(descriptor.getUuid());
			if (cmds != null) {
				for (BTCommand cmd : cmds) {
					if (cmd.onDescriptorWritten(descriptor, status)) {
						break;
					}
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			ZLog.DEBUG(TAG, "Cap " + mDTO.macAddress + ":BluetoothGattCallback.onDescriptorRead(...," + descriptor.getUuid().toString() + "," + status + ")");
			// Routed like the other callbacks, to the first command with a pending read of this
			// descriptor UUID.
			Queue<BTCommand> cmds = mDescriptorReadResponseMap.get(descriptor.getUuid());
			if (cmds != null) {
				for (BTCommand cmd : cmds) {
					if (cmd.onDescriptorRead(descriptor, status)) {
						break;
					}
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			// Looked up once before logging so the log shows how many subscribers will receive the
			// change.
			Queue<BTCommand> commands = mCharacteristicChangedSubscriptionMap.get(characteristic.getUuid());
			
			ZLog.DEBUG(TAG, "Cap " +  mDTO.macAddress + ":BluetoothGattCallback.onCharacteristicChanged(...," + characteristic.getUuid().toString() +"), commands length is " + (commands != null ? commands.size() : 0));

			if (commands != null) {
				// Forward this notified characteristic to all clients that may have
				// expected it.
				
				for (BTCommand cmd : commands) {

					cmd.onCharacteristicChanged(characteristic);
				}
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			ZLog.DEBUG(TAG, "Cap " + mDTO.macAddress + ":BluetoothGattCallback.onReliableWriteCompleted(...," + status + ")");
			// Only the first queued command is told; popReliableWriteResponse removes it from this
			// LinkedList inside the loop, and the break right after means the loop iterator is
			// never advanced past that change.
			Queue<BTCommand> cmds = mReliableWriteResponseQueue;
			if (cmds != null) {
				for (BTCommand cmd : cmds) {
					cmd.onReliableWriteCompleted(status);
					break;
				}
			}
		}
	};
	/**
	 * Thin wrapper that forwards each request to one BluetoothGatt. Instances are built both by
	 * createConnection and in onServicesDiscovered, so two wrappers can refer to the same GATT
	 * client.
	 */
	public class BTConnection extends TordaroConnection {
		private BluetoothGatt mGatt;

		public BTConnection(BluetoothGatt gatt) {
			super();

			// A null gatt is logged but still yields a wrapper; mGatt then stays null.
			if (gatt == null) {
				ZLog.ERROR(TAG, "BTConnection: gatt is null");
			} else {
				mGatt = gatt;
			}
		}

		protected void readCharacteristic(BluetoothGattCharacteristic characteristic) {
			ZLog.DEBUG(TAG, "BTConnection readCharacteristic()");
			mGatt.readCharacteristic(characteristic);
		}

		protected void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			ZLog.DEBUG(TAG, "BTConnection writeCharacteristic()");
			mGatt.writeCharacteristic(characteristic);
		}

		protected void readDescriptor(BluetoothGattDescriptor descriptor) {
			ZLog.DEBUG(TAG, "BTConnection readDescriptor()");
			mGatt.readDescriptor(descriptor);
		}

		protected void writeDescriptor(BluetoothGattDescriptor descriptor) {
			ZLog.DEBUG(TAG, "BTConnection writeDescriptor()");
			mGatt.writeDescriptor(descriptor);
		}

		protected void notification(BluetoothGattCharacteristic characteristic) {
			ZLog.DEBUG(TAG, "BTConnection notification()");
			// TODO : Write code to do the notification
		}

		/**
		 * Android's setCharacteristicNotification only enables local delivery of changes; the
		 * device itself is told through the configuration descriptor write in
		 * GattOperation.notification.
		 */
		protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
			ZLog.DEBUG(TAG, "BTConnection setCharacteristicNotification()");
			return mGatt.setCharacteristicNotification(characteristic, enable);
		}

		public void disconnect() {
			ZLog.DEBUG(TAG, "BTConnection disconnect()");
			mGatt.disconnect();
		}

		public void close() {
			ZLog.DEBUG(TAG, "BTConnection close()");
			mGatt.close();
		}
	}

	/**
	 * A command counts, per UUID, the responses it still awaits. Request methods raise a count,
	 * add the command to the matching responder queue and queue an operation. Callbacks lower the
	 * count, and isDone reports completion once every count is zero.
	 */
	private abstract class BTCommand extends Command {

		//TODO ! make these final
		private Map<UUID, Integer> mWaitingForCharacteristicWrittenResponses = new TreeMap<UUID, Integer>();
		/**
		 * Like the written-responses map above, these maps hold per-UUID counts of outstanding
		 * responses; a TreeMap orders the UUIDs, and only the sums matter to isDone.
		 */
		private Map<UUID, Integer> mWaitingForCharacteristicReadResponses = new TreeMap<UUID, Integer>();
		private Map<UUID, Integer> mWaitingForDescriptorReadResponses = new TreeMap<UUID, Integer>();
		private Map<UUID, Integer> mWaitingForDescriptorWrittenResponses = new TreeMap<UUID, Integer>();
		/**
		 * Raised by subscribeToNotifications and lowered only by unsubscribeFromNotifications, not
		 * by notifications arriving, so a subscribed command never counts as done until it
		 * unsubscribes.
		 */
		private Map<UUID, Integer> mWaitingForCharacteristicNotifications = new TreeMap<UUID, Integer>();

		/**
		 * Sums all outstanding counts across the five maps. For example, one pending write on one
		 * UUID and two pending reads on another give 3, so false; only a total of 0 gives true.
		 */
		public boolean isDone() {
			int responseCount = 0;

			for (Integer count : mWaitingForCharacteristicWrittenResponses.values()) {
				ZLog.DEBUG(TAG, "Cap " + mDTO.macAddress + ":isDone() waiting for characteristic write responses = " + count);
				responseCount += count;
			}
			for (Integer count : mWaitingForCharacteristicReadResponses.values()) {
				responseCount += count;
			}
			for (Integer count : mWaitingForDescriptorReadResponses.values()) {
				responseCount += count;
			}
			for (Integer count : mWaitingForDescriptorWrittenResponses.values()) {
				responseCount += count;
			}
			for (Integer count : mWaitingForCharacteristicNotifications.values()) {
				responseCount += count;
			}
			
			ZLog.DEBUG(TAG, "isDone(): Cap " + mDTO.macAddress + ":isDone() waiting for " + responseCount + " responses to come in");
			return responseCount == 0;
		}

		/**
		 * Issues the command's first requests; all later requests are made from the hooks as
		 * responses arrive.
		 */
		protected abstract void doCommand();

		protected void doOnCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
		}
		protected void doOnCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
		}

		/**
		 * The default false makes onCharacteristicChanged drop the subscription from the responder
		 * queue after the first change; subclasses return true to keep listening.
		 */
		protected boolean doOnCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			return false;
		}

		protected void doOnReliableWriteCompleted(int status) {
		}

		protected void doOnDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
		}

		protected void doOnDescriptorWritten(BluetoothGattDescriptor descriptor, int status) {
		}

		protected void doOnCancelled() {
		}

		/**
		 * Returns true when this command was waiting on a write to the characteristic's UUID; the
		 * callback then stops offering the result to others. Returns false when there is no count
		 * or the count is already 0.
		 */
		public boolean onCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
			ZLog.DEBUG(TAG, "BTCommand.onCharacteristicWritten(" + characteristic.getUuid().toString() + ", " + status + ")");
			Integer count = mWaitingForCharacteristicWrittenResponses.get(characteristic.getUuid());
			ZLog.DEBUG(TAG, "BTCommand.onCharacteristicWritten() expecting " + count + " responses");

			// Don't do anything if we don't care about this notification.
			if ((count != null) && (count != 0)) {
				// Pre-decrement stores and keeps the lowered count: two pending writes to one UUID
				// go 2 to 1 on the first callback, which leaves the command queued, and 1 to 0 on
				// the second, which removes it.
				mWaitingForCharacteristicWrittenResponses.put(characteristic.getUuid(), --count);
				if (count == 0) {
					popCharacteristicWrittenResponse(this, characteristic);
				}
				// The hook runs before isDone is checked, so a hook that issues a further read or
				// write raises a count first and keeps the command from completing early.
				doOnCharacteristicWritten(characteristic, status);

				// Restart the connection timeout.
				resetTimeoutCommand();
				
				// Now resume popping of the command queue.
				doNextOperation(connection);
				// Reaching zero here completes the command as successful, regardless of the status
				// the hook saw.
				if (isDone()) {
					ZLog.DEBUG(TAG, "BTCommand, no more responses expected, calling onCommandCompleted()");
					onCommandCompleted(this, true);
				}

				// Restart the connection timeout.
				resetTimeoutCommand();
				return true;
			}

			return false;
		}

		/**
		 * Same bookkeeping as onCharacteristicWritten, for reads: claim, decrement, remove at
		 * zero, run the hook, advance, complete when done.
		 */
		public boolean onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			Integer count = mWaitingForCharacteristicReadResponses.get(characteristic.getUuid());

			// Don't do anything if we don't care about this notification.
			if ((count != null) && (count != 0)) {
				mWaitingForCharacteristicReadResponses.put(characteristic.getUuid(), --count);
				if (count == 0) {
					// Removes one queued entry once the last expected read for this UUID has
					// arrived, so later reads of the same UUID go to other commands.
					popCharacteristicReadResponse(this, characteristic);
				}
				doOnCharacteristicRead(characteristic, status);
				doNextOperation(connection);
				if (isDone()) {
					onCommandCompleted(this, true);
				}
				// Restart the connection timeout.
				resetTimeoutCommand();
				return true;
			}
			return false;
		}

		/**
		 * Offered every change of a subscribed characteristic; there is no claim result, because
		 * all subscribers receive it.
		 */
		public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			if (!doOnCharacteristicChanged(characteristic)) {
				// Stop listening, not interested in notifications/changed
				// characteristics from now on.
				popCharacteristicChangeSubscription(this, characteristic);
			}

			// Usually still false while subscribed, since the notification count is only lowered
			// by unsubscribing.
			if (isDone()) {
				onCommandCompleted(this, true);
			}

			// Restart the connection timeout.
			resetTimeoutCommand();
		}

		/**
		 * Descriptor read counterpart of onCharacteristicRead.
		 */
		public boolean onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
			Integer count = mWaitingForDescriptorReadResponses.get(descriptor.getUuid());

			// Don't do anything if we don't care about this notification.
			if ((count != null) && (count != 0)) {
				mWaitingForDescriptorReadResponses.put(descriptor.getUuid(), --count);
				if (count == 0) {
					popDescriptorReadResponse(this, descriptor);
				}
				doOnDescriptorRead(descriptor, status);
				doNextOperation(connection);
				if (isDone()) {
					onCommandCompleted(this, true);
				}
				// Restart the connection timeout.
				resetTimeoutCommand();
				return true;
			}
			return false;
		}

		/**
		 * Descriptor write counterpart; descriptor writes recorded by insertWriteDescriptor during
		 * notification setup are counted down here as well.
		 */
		public boolean onDescriptorWritten(BluetoothGattDescriptor descriptor, int status) {
			Integer count = mWaitingForDescriptorWrittenResponses.get(descriptor.getUuid());

			// Don't do anything if we don't care about this notification.
			if ((count != null) && (count != 0)) {
				mWaitingForDescriptorWrittenResponses.put(descriptor.getUuid(), --count);
				if (count == 0) {
					popDescriptorWrittenResponse(this, descriptor);
				}
				doOnDescriptorWritten(descriptor, status);
				// Now resume popping of the command queue.
				ZLog.DEBUG(TAG, "onDescriptorWritten() about to call doNextOperation()");
				doNextOperation(connection);
				if (isDone()) {
					onCommandCompleted(this, true);
				}
				// Restart the connection timeout.
				resetTimeoutCommand();
				return true;
			}
			return false;
		}

		/**
		 * Not keyed by UUID and not guarded by a count: the command is removed from the
		 * reliable-write queue and its hook runs on every call.
		 */
		public void onReliableWriteCompleted(int status) {
			popReliableWriteResponse(this);
			doOnReliableWriteCompleted(status);
			if (isDone()) {
				onCommandCompleted(this, true);
			}
			// Restart the connection timeout.
			resetTimeoutCommand();
		}

		/**
		 * Order is push, count, queue. The operation holds the characteristic object itself, so
		 * the bytes sent are whatever that object holds when the operation runs, not when it is
		 * queued.
		 */
		protected void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			ZLog.DEBUG(TAG, "writeCharacteristic()");
			pushCharacteristicWrittenResponse(this, characteristic);
			Integer count = mWaitingForCharacteristicWrittenResponses.get(characteristic.getUuid());
			if (count == null) {
				count = 0;
			}
			// A missing count starts at 0, so the first write for a UUID stores 1.
			mWaitingForCharacteristicWrittenResponses.put(characteristic.getUuid(), ++count);
			addOperation(GattOperation.createWriteOperation(this, characteristic));
		}

		/**
		 * Read counterpart of writeCharacteristic; the value read arrives in the same
		 * characteristic object and is given to doOnCharacteristicRead.
		 */
		protected void readCharacteristic(BluetoothGattCharacteristic characteristic) {
			ZLog.DEBUG(TAG, "readCharacteristic()");
			pushCharacteristicReadResponse(this, characteristic);
			Integer count = mWaitingForCharacteristicReadResponses.get(characteristic.getUuid());
			if (count == null) {
				count = 0;
			}
			mWaitingForCharacteristicReadResponses.put(characteristic.getUuid(), ++count);
			addOperation(GattOperation.createReadOperation(this, characteristic));
		}

		// Registers an expected descriptor write response without queueing an operation;
		// used when subscribing or unsubscribing from a characteristic.
		protected void insertWriteDescriptor(BluetoothGattDescriptor descriptor) {
			pushDescriptorWrittenResponse(this, descriptor);
			Integer count = mWaitingForDescriptorWrittenResponses.get(descriptor.getUuid());
			if (count == null) {
				count = 0;
			}
			mWaitingForDescriptorWrittenResponses.put(descriptor.getUuid(), ++count);
		}

		/**
		 * Unlike insertWriteDescriptor, this also queues the write, so it runs in turn like any
		 * other operation.
		 */
		protected void writeDescriptor(BluetoothGattDescriptor descriptor) {
			pushDescriptorWrittenResponse(this, descriptor);
			Integer count = mWaitingForDescriptorWrittenResponses.get(descriptor.getUuid());
			if (count == null) {
				count = 0;
			}
			mWaitingForDescriptorWrittenResponses.put(descriptor.getUuid(), ++count);
			addOperation(GattOperation.createWriteOperation(this, descriptor));
		}

		/**
		 * Each call adds one expected descriptor read and one queued operation.
		 */
		protected void readDescriptor(BluetoothGattDescriptor descriptor) {
			pushDescriptorReadResponse(this, descriptor);
			Integer count = mWaitingForDescriptorReadResponses.get(descriptor.getUuid());
			if (count == null) {
				count = 0;
			}
			mWaitingForDescriptorReadResponses.put(descriptor.getUuid(), ++count);
			addOperation(GattOperation.createReadOperation(this, descriptor));
		}

		/**
		 * Adds the command to the change subscribers at once, so changes that arrive before the
		 * descriptor write completes are still delivered to it.
		 */
		protected void subscribeToNotifications(BluetoothGattCharacteristic characteristic) {
			pushCharacteristicChangeSubscription(this, characteristic);
			Integer count = mWaitingForCharacteristicNotifications.get(characteristic.getUuid());
			if (count == null) {
				count = 0;
			}
			mWaitingForCharacteristicNotifications.put(characteristic.getUuid(), ++count);
			addOperation(GattOperation.createNotificationOperation(this, characteristic, true));
		}

		/**
		 * Leaves the subscriber list first, then lowers the count, floored at 0 so an unmatched
		 * unsubscribe cannot push it negative. The queued operation then turns the remote
		 * notifications off.
		 */
		protected void unsubscribeFromNotifications(BluetoothGattCharacteristic characteristic) {
			popCharacteristicChangeSubscription(this, characteristic);
			Integer count = mWaitingForCharacteristicNotifications.get(characteristic.getUuid());

			if ((count != null) && (count >= 1)) {
				mWaitingForCharacteristicNotifications.put(characteristic.getUuid(), --count);
			} else {
				mWaitingForCharacteristicNotifications.put(characteristic.getUuid(), 0);
			}

			addOperation(GattOperation.createNotificationOperation(this, characteristic, false));
		}
	}
	
	/*
	 * ------------------------------------------------------------------------
	 * CHARACTERISTIC RESPONDER MAPS
	 * ========================================================================
	 */
	private void pushCharacteristicWrittenResponse(BTCommand cmd, BluetoothGattCharacteristic characteristic) {
		// The queue for a UUID is created on first use. Every call appends another entry, even
		// when the command is already queued for that UUID.
		Queue<BTCommand> cmds = mCharacteristicWrittenResponseMap.get(characteristic.getUuid());
		if (cmds == null) {
			cmds = new ConcurrentLinkedQueue<BTCommand>();
			mCharacteristicWrittenResponseMap.put(characteristic.getUuid(), cmds);
		}

		cmds.add(cmd);
		ZLog.DEBUG(TAG, "pushCharacteristicWrittenResponse contains " + cmds.size() + " elements in it");
	}

	private void pushCharacteristicReadResponse(BTCommand cmd, BluetoothGattCharacteristic characteristic) {
		// Same lazy creation as the write queue, in the read responder map.
		Queue<BTCommand> cmds = mCharacteristicReadResponseMap.get(characteristic.getUuid());
		if (cmds == null) {
			cmds = new ConcurrentLinkedQueue<BTCommand>();
			mCharacteristicReadResponseMap.put(characteristic.getUuid(), cmds);
		}

		cmds.add(cmd);
	}

	private void pushCharacteristicChangeSubscription(BTCommand cmd, BluetoothGattCharacteristic characteristic) {
		// Same lazy creation, in the change subscription map.
		Queue<BTCommand> cmds = mCharacteristicChangedSubscriptionMap.get(characteristic.getUuid());
		if (cmds == null) {
			cmds = new ConcurrentLinkedQueue<BTCommand>();
			mCharacteristicChangedSubscriptionMap.put(characteristic.getUuid(), cmds);
		}

		cmds.add(cmd);
	}

	private void pushReliableWriteResponse(BTCommand cmd) {
		// Appends to the single reliable-write queue, which is not split by UUID.
		mReliableWriteResponseQueue.add(cmd);
	}

	private void pushDescriptorWrittenResponse(BTCommand cmd, BluetoothGattDescriptor descriptor) {
		// Same lazy creation, in the descriptor write map.
		Queue<BTCommand> cmds = mDescriptorWrittenResponseMap.get(descriptor.getUuid());
		if (cmds == null) {
			cmds = new ConcurrentLinkedQueue<BTCommand>();
			mDescriptorWrittenResponseMap.put(descriptor.getUuid(), cmds);
		}

		cmds.add(cmd);
	}

	private void pushDescriptorReadResponse(BTCommand cmd, BluetoothGattDescriptor descriptor) {
		// Same lazy creation, in the descriptor read map.
		Queue<BTCommand> cmds = mDescriptorReadResponseMap.get(descriptor.getUuid());
		if (cmds == null) {
			cmds = new ConcurrentLinkedQueue<BTCommand>();
			mDescriptorReadResponseMap.put(descriptor.getUuid(), cmds);
		}

		cmds.add(cmd);
	}

	private void popCharacteristicWrittenResponse(BTCommand cmd, BluetoothGattCharacteristic characteristic) {
		// Removes only the first entry equal to the command and stops there; nothing happens if
		// the UUID has no queue or the command is not in it.
		Queue<BTCommand> cmds = mCharacteristicWrittenResponseMap.get(characteristic.getUuid());
		if (cmds != null) {
			Iterator<BTCommand> it = cmds.iterator();
			while (it.hasNext()) {
				BTCommand outputCmd = it.next();

				if (outputCmd.equals(cmd)) {
					it.remove();
					break;
				}
			}
		}
	}

	private void popCharacteristicReadResponse(BTCommand cmd, BluetoothGattCharacteristic characteristic) {
		// Same single-entry removal as popCharacteristicWrittenResponse, in the read map.
		Queue<BTCommand> cmds = mCharacteristicReadResponseMap.get(characteristic.getUuid());
		if (cmds != null) {
			Iterator<BTCommand> it = cmds.iterator();
			while (it.hasNext()) {
				BTCommand outputCmd = it.next();

				if (outputCmd.equals(cmd)) {
					it.remove();
					break;
				}
			}
		}
	}

	private void popCharacteristicChangeSubscription(BTCommand cmd, BluetoothGattCharacteristic characteristic) {
		// Same single-entry removal, in the change subscription map.
		Queue<BTCommand> cmds = mCharacteristicChangedSubscriptionMap.get(characteristic.getUuid());
		if (cmds != null) {
			Iterator<BTCommand> it = cmds.iterator();
			while (it.hasNext()) {
				BTCommand outputCmd = it.next();

				if (outputCmd.equals(cmd)) {
					it.remove();
					break;
				}
			}
		}
	}

	private void popReliableWriteResponse(BTCommand cmd) {
		// Searches the single reliable-write queue and removes the first matching entry.
		Iterator<BTCommand> it = mReliableWriteResponseQueue.iterator();
		while (it.hasNext()) {
			BTCommand outputCmd = it.next();

			if (outputCmd.equals(cmd)) {
				it.remove();
				break;
			}
		}
	}

	private void popDescriptorWrittenResponse(BTCommand cmd, BluetoothGattDescriptor descriptor) {
		// Same single-entry removal, in the descriptor write map.
		Queue<BTCommand> cmds = mDescriptorWrittenResponseMap.get(descriptor.getUuid());
		if (cmds != null) {
			Iterator<BTCommand> it = cmds.iterator();
			while (it.hasNext()) {
				BTCommand outputCmd = it.next();

				if (outputCmd.equals(cmd)) {
					it.remove();
					break;
				}
			}
		}
	}

	private void popDescriptorReadResponse(BTCommand cmd, BluetoothGattDescriptor descriptor) {
		// Same single-entry removal, in the descriptor read map.
		Queue<BTCommand> cmds = mDescriptorReadResponseMap.get(descriptor.getUuid());
		if (cmds != null) {
			Iterator<BTCommand> it = cmds.iterator();
			while (it.hasNext()) {
				BTCommand outputCmd = it.next();

				if (outputCmd.equals(cmd)) {
					it.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Strips a command from every responder queue in every map, so callbacks for its UUIDs are no
	 * longer offered to it. The command's own counters are left unchanged.
	 */
	@Override
	protected void removeAllResponsesForCommand(Command cmd) {
		int responsesRemoved = 0;
		Set<UUID> keySet = mCharacteristicWrittenResponseMap.keySet();
		for (UUID uuid : keySet) {
			Queue<BTCommand> queue = mCharacteristicWrittenResponseMap.get(uuid);
			if (queue != null) {
				// Queue.remove drops one occurrence per queue, so a command queued twice under one
				// UUID keeps one entry there; responsesRemoved counts queues touched, not entries.
				if (queue.remove(cmd)) {
					responsesRemoved++;
				}
			}
		}

		keySet = mCharacteristicReadResponseMap.keySet();
		for (UUID uuid : keySet) {
			Queue<BTCommand> queue = mCharacteristicReadResponseMap.get(uuid);
			if (queue != null) {
				if (queue.remove(cmd)) {
					responsesRemoved++;
				}
			}
		}

		keySet = mCharacteristicChangedSubscriptionMap.keySet();
		for (UUID uuid : keySet) {
			Queue<BTCommand> queue = mCharacteristicChangedSubscriptionMap.get(uuid);
			if (queue != null) {
				if (queue.remove(cmd)) {
					responsesRemoved++;
				}
			}
		}

		// The count is only for the log line at the end.
		if (mReliableWriteResponseQueue != null) {
			if (mReliableWriteResponseQueue.remove(cmd)) {
				responsesRemoved++;
			}
		}

		keySet = mDescriptorReadResponseMap.keySet();
		for (UUID uuid : keySet) {
			Queue<BTCommand> queue = mDescriptorReadResponseMap.get(uuid);
			if (queue != null) {
				if (queue.remove(cmd)) {
					responsesRemoved++;
				}
			}
		}

		keySet = mDescriptorWrittenResponseMap.keySet();
		for (UUID uuid : keySet) {
			Queue<BTCommand> queue = mDescriptorWrittenResponseMap.get(uuid);
			if (queue != null) {
				if (queue.remove(cmd)) {
					responsesRemoved++;
				}
			}
		}

		ZLog.DEBUG(TAG, "Removing all responses for command(" + cmd.toString() + ") removed, " + responsesRemoved + " expected responses");
	}

	/*
	 * ------------------------------------------------------------------------
	 * SERVICES
	 * ========================================================================
	 */
	private Map<String, BluetoothGattService> compileServicesIntoMap(List<BluetoothGattService> gattServices) {

		// Loop through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			// Keys use the lowercase hyphenated UUID.toString() form that the commands' literals
			// follow. Existing entries are overwritten, not cleared first.
			mBTServices.put(gattService.getUuid().toString(), gattService);
		}

		// Returns the shared field itself, not a copy.
		return mBTServices;
	}

	/**
	 * Sends one signed byte to a power-mode characteristic and finishes when the write is
	 * acknowledged.
	 */
	private class BTCommandSetPower extends BTCommand {
		public static final String TAG = "BTCommandSetPower";
		private boolean powerOn;

		public BTCommandSetPower(boolean powerOn) {
			super();
			this.powerOn = powerOn;
		}

		public void doCommand() {
			ZLog.VERBOSE(TAG, "NOW BLE " + "BTCommandSetPower executing");
			BluetoothGattService serviceDevice = null;
			// Null if discovery has not yet stored this service; the next line then has nothing to
			// call.
			serviceDevice = mBTServices.get("84deaa50-5296-11e3-9cbe-0002a5d5c51b");

			BluetoothGattCharacteristic characteristicPowerMode = serviceDevice.getCharacteristic(UUID.fromString("84deaa51-5296-11e3-9cbe-0002a5d5c51b"));
			// FORMAT_SINT8 at offset 0 sets a one-byte value: 1 when powering on, 0 otherwise.
			characteristicPowerMode.setValue(powerOn ? 1 : 0, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
			writeCharacteristic(characteristicPowerMode);
		}

		@Override
		protected void doOnCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
			// After any successful write, whether powerOn was true or false, the power-off action
			// is broadcast with the cap id as its extra.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				ZLog.VERBOSE(TAG, "Power mode characteristic written to cap");
				Intent intent = new Intent("com.tordaro.blue.ACTION_CAP_POWER_OFF");
				intent.putExtra(".extra_cap_mac", mDTO.cap.id);
				getContext().sendBroadcast(intent);
			} else {
				ZLog.WARNING(TAG, "Power mode characteristic was not written to cap" + ", status = " + status + " " + BTTransport.getStringForGattStatus(status));
			}
			// Called for both success and failure statuses, so a failed write still ends the
			// command.
			onCommandCompleted(this, true);
		}
	}

	/**
	 * Only POWER_UP gives true; every other mode sends 0.
	 */
	public void setPowerMode(Cap.CapPowerMode mode) {
		ZLog.DEBUG(TAG, "setPowerModeOnCap(" + mode.toString() + ")");
		executeCommand(new BTCommandSetPower(mode == Cap.CapPowerMode.POWER_UP));
	}

	/**
	 * Writes a 32-bit 1 to a characteristic and reads the same characteristic back, completing
	 * when the read returns.
	 */
	private class BTCommandCommissionCap extends BTCommand {

		public void doCommand() {
			ZLog.VERBOSE(TAG, "BTCommandCommissionCap executing");
			BluetoothGattCharacteristic characteristic = mBTServices.get("84deaa20-5296-11e3-9cbe-0002a5d5c51b").getCharacteristic(
					UUID.fromString("84deaa25-5296-11e3-9cbe-0002a5d5c51b"));

			// FORMAT_UINT32 at offset 0 sets four bytes; with Android's little-endian packing, 1
			// becomes the bytes 01 00 00 00.
			characteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			writeCharacteristic(characteristic);

			// Queued after the write, so the read reports the stored value; the read result
			// replaces the value held in this same object.
			readCharacteristic(characteristic);
		}

		@Override
		protected void doOnCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
			ZLog.DEBUG(TAG, "BTCommandCommissionCap.doOnCharacteristicWritten(" + characteristic.getUuid().toString() + ", " + status + ")");
		}

		@Override
		protected void doOnCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			// Only this UUID is logged; completion below is reached for any read this command
			// receives.
			if (characteristic.getUuid().toString().equals("84deaa25-5296-11e3-9cbe-0002a5d5c51b")) {
				ZLog.DEBUG("BTCommandCommissionCap"
						, "Read back Is Commissioned as " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
			}

			onCommandCompleted(this, true);
		}
	}

	public void commissionCap() {
		executeCommand(new BTCommandCommissionCap());
	}

	/**
	 * Reads the serial number, then the name characteristic, and broadcasts both with the cap id.
	 */
	private class BTCommandGetCapSerialNumber extends BTCommand {
		private String mName;
		private String mSerial;

		public void doCommand() {
			ZLog.VERBOSE(TAG, "BTCommandGetCapSerialNumber executing");
			// 0x180A is the Bluetooth SIG Device Information service and 0x2A25 its Serial Number
			// String characteristic.
			BluetoothGattService service = mBTServices.get("0000180a-0000-1000-8000-00805f9b34fb");
			BluetoothGattCharacteristic characteristicSerialNumber = service.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
			ZLog.VERBOSE(TAG, "BTCommandGetCapSerialNumber - service = " + service);
			ZLog.VERBOSE(TAG, "BTCommandGetCapSerialNumber - characteristicSerialNumber = " + characteristicSerialNumber);
			readCharacteristic(characteristicSerialNumber);
		}

		@Override
		protected void doOnCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic.getUuid().toString().equals("00002a25-0000-1000-8000-00805f9b34fb")) {
				// Logs the first four bytes as a number for debugging only; the kept value is the
				// string stored in mSerial.
				ZLog.DEBUG(TAG, "BTCommandGetCapSerialNumber() - Read back Serial Number as " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));

				mSerial = characteristic.getStringValue(0);

			// Chained from the serial read: issuing this read raises a pending count before isDone
			// is checked, so the command stays open.
			BluetoothGattCharacteristic characteristicCapName = mBTServices.get("84deaa20-5296-11e3-9cbe-0002a5d5c51b")
					.getCharacteristic(UUID.fromString("84deaa21-5296-11e3-9cbe-0002a5d5c51b"));

			readCharacteristic(characteristicCapName);
		}

		else if (characteristic.getUuid().toString().equals("84deaa21-5296-11e3-9cbe-0002a5d5c51b")) {

			// The name read completes the chain; mSerial was already set by the earlier read.
			mName = characteristic.getStringValue(0);
			
			Intent intent = new Intent("com.tordaro.blue.ACTION_GET_CAP_NAME");
			intent.putExtra("com.tordaro.blue.EXTRA_SERIAL_NUMBER", mSerial);
			intent.putExtra(".extra_cap_name_bt", mName);
			intent.putExtra(".extra_cap_mac", mCap.getDTO().id);
			getContext().sendBroadcast(intent);

			// mCap comes from the base class; the transport is returned to IDLE before the command
			// is marked complete.
			mCap.mTransport.setOperationState(OperationState.IDLE, true);
			onCommandCompleted(this, true);
		}
	}

		@Override
		public void doOnCancelled() {

		}
	}

	public void getSerial() {
		executeCommand(new BTCommandGetCapSerialNumber());
	}

	/**
	 * Writes a serial number, then a name built from it, then polls a POST completion flag, reads
	 * the POST status and the firmware version, and broadcasts the results.
	 */
	private class BTCommandSetCapSerialNumberAndCheckPOSTResult extends BTCommand {
		private String serial;
		private int mPOSTStatus;
		private String NAME = "True Science";

		public BTCommandSetCapSerialNumberAndCheckPOSTResult(String serialNumberCap) {
			super();
			this.serial = serialNumberCap;
		}

		public void doCommand() {
			ZLog.VERBOSE(TAG, "BTCommandSetCapSerialNumberAndCheckPOSTResult executing");
			BluetoothGattService service = mBTServices.get("0000180a-0000-1000-8000-00805f9b34fb");
			BluetoothGattCharacteristic characteristicSerialNumber = service.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
			ZLog.VERBOSE(TAG, "BTCommandSetCapSerialNumberAndCheckPOSTResult - service = " + service);
			ZLog.VERBOSE(TAG, "BTCommandSetCapSerialNumberAndCheckPOSTResult - characteristicSerialNumber = " + characteristicSerialNumber);
			ZLog.DEBUG("BTCommandSetCapSerialNumberAndCheckPOSTResult", "Writing Serial Number as " + this.serial);
			// Sent as raw UTF-8 bytes, so a multi-byte character takes more than one byte on the
			// device.
			characteristicSerialNumber.setValue(this.serial.getBytes(Charsets.UTF_8));
			writeCharacteristic(characteristicSerialNumber);
		}

		@Override
		protected void doOnCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic.getUuid().toString().equals("00002a25-0000-1000-8000-00805f9b34fb")) {

				ZLog.DEBUG(TAG, "BTCommandSetCapSerialNumberAndCheckPOSTResult.doOnCharacteristicWritten(" + characteristic.getUuid().toString() + ", " + status + ").");
				BluetoothGattCharacteristic characteristicCapName = mBTServices.get("84deaa20-5296-11e3-9cbe-0002a5d5c51b").getCharacteristic(UUID.fromString("84deaa21-5296-11e3-9cbe-0002a5d5c51b"));
				// For serial A1 this gives the NAME value, one space, then A1.
				String nameWithSerial = NAME + " " + serial;
				ZLog.DEBUG("BTCommandSetCapSerialNumberAndCheckPOSTResult", "Writing Name as " + nameWithSerial);
				characteristicCapName.setValue(nameWithSerial.getBytes(Charsets.UTF_8));
				writeCharacteristic(characteristicCapName);
			} else if (characteristic.getUuid().toString().equals("84deaa21-5296-11e3-9cbe-0002a5d5c51b")) {
				ZLog.DEBUG(TAG, "BTCommandSetCapSerialNumberAndCheckPOSTResult.doOnCharacteristicWritten(" + characteristic.getUuid().toString() + ", " + status + ").");
				BluetoothGattCharacteristic characteristicPOSTCompleted = mBTServices
						.get("84deaa60-5296-11e3-9cbe-0002a5d5c51b").getCharacteristic(UUID.fromString("84deaa65-5296-11e3-9cbe-0002a5d5c51b"));
				// Issued from the name write's hook, so the write-read chain runs strictly one
				// step at a time.
				readCharacteristic(characteristicPOSTCompleted);
			}
		}

		@Override
		protected void doOnCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			boolean postCompleted = false;

			if (characteristic.getUuid().toString().equals("00002a25-0000-1000-8000-00805f9b34fb")) {
				ZLog.DEBUG("BTCommandSetCapSerialNumberAndCheckPOSTResult", "Read back Serial Number as " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));

			} else if (characteristic.getUuid().toString().equals("84deaa65-5296-11e3-9cbe-0002a5d5c51b")) {
				// Only an unsigned first byte equal to 1 counts as completed; 0 or any other value
				// does not.
				postCompleted = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1;

				ZLog.DEBUG("BTCommandSetCapSerialNumberAndCheckPOSTResult"
						, "Read back POST Completed as " + postCompleted);

				BluetoothGattService service = mBTServices.get("84deaa60-5296-11e3-9cbe-0002a5d5c51b");
				ZLog.DEBUG("BTCommandSetCapSerialNumberAndCheckPOSTResult", "service = " + service);

				// Not completed: the same characteristic is read again at once, with no delay, and
				// each read keeps the command open until the flag reads 1.
				if (!postCompleted) {
					BluetoothGattCharacteristic characteristicPOSTCompleted = service.getCharacteristic(UUID.fromString("84deaa65-5296-11e3-9cbe-0002a5d5c51b"));
					readCharacteristic(characteristicPOSTCompleted);
				} else {
					BluetoothGattCharacteristic characteristicPOSTStatus = service.getCharacteristic(UUID.fromString("84deaa61-5296-11e3-9cbe-0002a5d5c51b"));
					ZLog.DEBUG("BTCommandSetCapSerialNumberAndCheckPOSTResult", "characteristicPOSTStatus = " + characteristicPOSTStatus);
					readCharacteristic(characteristicPOSTStatus);
				}
			} else if (characteristic.getUuid().toString().equals("84deaa61-5296-11e3-9cbe-0002a5d5c51b")) {
				// Kept in a field because it is broadcast only after the firmware version read
				// returns.
				mPOSTStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				ZLog.DEBUG("BTCommandSetCapSerialNumberAndCheckPOSTResult", "Read back POST Status as " + mPOSTStatus);

				BluetoothGattService service = mBTServices.get("0000180a-0000-1000-8000-00805f9b34fb");

				// 0x2A26 is the standard Firmware Revision String characteristic; the code reads
				// only its first byte, as an unsigned number.
				BluetoothGattCharacteristic characteristicFirmwareVersion = service.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
				readCharacteristic(characteristicFirmwareVersion);
			} else if (characteristic.getUuid().toString().equals("00002a26-0000-1000-8000-00805f9b34fb")) {
				int firmwareVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				ZLog.DEBUG("BTCommandSetCapSerialNumberAndCheckPOSTResult", "Read back Firmware Version as " + firmwareVersion);
				// Last step of the chain: broadcast POST status and version, return the transport
				// to IDLE, complete.
				Intent intent = new Intent("com.tordaro.blue.ACTION_CAP_TESTER_POST");
				intent.putExtra("com.tordaro.blue.EXTRA_CAP_TESTER_POST_STATUS", mPOSTStatus);
				intent.putExtra("com.tordaro.blue.EXTRA_FIRMWARE_VERSION", firmwareVersion);
				getContext().sendBroadcast(intent);
				mCap.mTransport.setOperationState(OperationState.IDLE, true);
				onCommandCompleted(this, true);
			}
		}
	}

	public void setSerialAndCheckPOST(String serialNumberCap) {
		executeCommand(new BTCommandSetCapSerialNumberAndCheckPOSTResult(serialNumberCap));
	}

	/**
	 * Returns null when there is no adapter or the system has no cached name. A malformed MAC
	 * makes getRemoteDevice throw here, and nothing in this method catches it.
	 */
	public String getRemoteDeviceName() {
		String deviceName = null;
		if (mBluetoothAdapter != null) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDTO.macAddress);
			if (device != null) {
				deviceName = device.getName();
				if (deviceName != null) {
					// getBytes() uses the platform default charset, so the hex shows the name's
					// bytes in that encoding.
					ZLog.DEBUG(TAG, "NAME: setting name using device.getName() - " + deviceName + ". bytes = " + bytesToHex(deviceName.getBytes()));
				} else {
					ZLog.ERROR(TAG, "NAME: device.getName() returned null");
				}
			} else {
				ZLog.ERROR(TAG, "NAME: could not get BluetoothDevice name because it is currently null");
			}
		} else {
			ZLog.ERROR(TAG, "NAME: could not get BluetoothAdapter to get BluetoothDevice name because BluetoothAdapter is currently null");
		}
		return deviceName;
	}

	/**
	 * Two uppercase hex digits per byte, high nibble first; an empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF undoes sign extension: byte -1 becomes 255, which gives F and F,
			// so "FF"; without it the shift would index past the table.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public String getRemoteDeviceAddress() {
		return mDTO.macAddress;
	}

	/**
	 * Writes a zero period to the logging period characteristic and completes on that write's
	 * callback.
	 */
	private class BTCommandStopLogging extends BTCommand {

		public void doCommand() {
			ZLog.VERBOSE(TAG, "BTCommandStopLogging executing");
			BluetoothGattService serviceLogging = mBTServices.get("84deaa10-5296-11e3-9cbe-0002a5d5c51b");
			BluetoothGattCharacteristic characteristicPeriod = serviceLogging.getCharacteristic(UUID.fromString("84deaa13-5296-11e3-9cbe-0002a5d5c51b"));
			// Four zero bytes written as FORMAT_UINT32.
			characteristicPeriod.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			writeCharacteristic(characteristicPeriod);
		}

		@Override
		protected void doOnCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
			// Completion is tied to this one UUID; a write callback for any other UUID does
			// nothing in the hook.
			if (characteristic.getUuid().toString().equals("84deaa13-5296-11e3-9cbe-0002a5d5c51b")) {
				onCommandCompleted(this, true);
			}
		}
	}

	public void stopLogging() {
		executeCommand(new BTCommandStopLogging());
	}

	
	/**
	 * Reads seven characteristics, sets a flag as each one arrives, and once all are in builds a
	 * Cap.LogMetadata and hands it to the cap.
	 */
	private class BTCommandRetrieveLoggingMetadata extends BTCommand
	{
		private Cap.LogMetadata mMeta = new Cap.LogMetadata();
		private boolean mEpochRetrieved;
		private boolean mStartOffsetRetrieved;
		private boolean mEndOffsetRetrieved;
		private boolean mPeriodRetrieved;
		private boolean mNextIndexRetrieved;
		private boolean mSessionIdentifierRetrieved;
		private boolean mBatteryLevelRetrieved;
		private int mFromIndex = 0;


		private BluetoothGattService mService;
		private long epochSeconds;
		private long startOffsetSeconds;
		private long endOffsetSeconds;


		/**
		 * All seven flags must be set; because each read sets its own flag, callbacks may arrive
		 * in any order.
		 */
		public boolean allCharacteristicsRead() {
			return mEpochRetrieved
				&& mStartOffsetRetrieved
				&& mEndOffsetRetrieved
				&& mPeriodRetrieved
				&& mNextIndexRetrieved
				&& mSessionIdentifierRetrieved
				&& mBatteryLevelRetrieved;
		}
		
		public void doCommand()
		{
			ZLog.VERBOSE(TAG, "BTCommandRetrieveLoggingMetadata.doCommand(): executing");
			// All seven reads are queued up front; each callback fills in one part of the
			// metadata.
			mService = mBTServices.get("84deaa10-5296-11e3-9cbe-0002a5d5c51b");
			
			readCharacteristic(mService.getCharacteristic(UUID.fromString("84deaa14-5296-11e3-9cbe-0002a5d5c51b")));
			readCharacteristic(mService.getCharacteristic(UUID.fromString("84deaa15-5296-11e3-9cbe-0002a5d5c51b")));
			readCharacteristic(mService.getCharacteristic(UUID.fromString("84deaa16-5296-11e3-9cbe-0002a5d5c51b")));
			readCharacteristic(mService.getCharacteristic(UUID.fromString("84deaa13-5296-11e3-9cbe-0002a5d5c51b")));
			readCharacteristic(mService.getCharacteristic(UUID.fromString("84deaa18-5296-11e3-9cbe-0002a5d5c51b")));
			readCharacteristic(mService.getCharacteristic(UUID.fromString("84deaa17-5296-11e3-9cbe-0002a5d5c51b")));
			
			// 0x180F is the standard Battery service and 0x2A19 its Battery Level characteristic.
			readCharacteristic(mBTServices.get("0000180f-0000-1000-8000-00805f9b34fb")
					.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")));


		}
		
		@Override 
		protected void doOnCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			ZLog.WARNING(TAG, "BTCommandRetrieveLoggingMetadata doOnCharacteristicRead()");
			// A failed status is only logged; the value is still parsed and the flag still set, so
			// a failed read counts as retrieved.
			if(status != BluetoothGatt.GATT_SUCCESS)
			{
				ZLog.ERROR(TAG, "BTCommandRetrieveLoggingMetadata onCharacteristicRead(" + characteristic.getUuid().toString() + ", " + status + ")");
			}

			if(characteristic.getUuid().toString().equals("84deaa18-5296-11e3-9cbe-0002a5d5c51b"))
			{
				mMeta.sessionIdentifier = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				mSessionIdentifierRetrieved = true;
			}
			else if(characteristic.getUuid().toString().equals("84deaa14-5296-11e3-9cbe-0002a5d5c51b"))
			{
				epochSeconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
				mEpochRetrieved = true;
			}
			else if(characteristic.getUuid().toString().equals("84deaa13-5296-11e3-9cbe-0002a5d5c51b"))
			{
				mMeta.logPeriod = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
				mPeriodRetrieved = true;
			}
			else if(characteristic.getUuid().toString().equals("84deaa17-5296-11e3-9cbe-0002a5d5c51b"))
			{
				mMeta.nextSampleIndex = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				mNextIndexRetrieved = true;
			}
			else if(characteristic.getUuid().toString().equals("84deaa15-5296-11e3-9cbe-0002a5d5c51b"))
			{
				startOffsetSeconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
				mStartOffsetRetrieved = true;
			}
			else if(characteristic.getUuid().toString().equals("84deaa16-5296-11e3-9cbe-0002a5d5c51b"))
			{
				endOffsetSeconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
				mEndOffsetRetrieved = true;
			}
			else if(characteristic.getUuid().toString().equals("00002a19-0000-1000-8000-00805f9b34fb"))
			{
				mMeta.batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
				ZLog.DEBUG(TAG, "batteryLevel = " + mMeta.batteryLevel);
				mBatteryLevelRetrieved = true;
			}
			else
			{
				ZLog.ERROR(TAG, "BTCommandRetrieveLoggingMetadata onCharacteristicRead(): unhandled characteristic uuid");
			}
			
			// Until all seven reads are in, each call logs that the command is incomplete.
			if(allCharacteristicsRead())
			{
				ZLog.DEBUG(TAG, "BTCommandRetrieveLoggingMetadata doOnCharacteristicRead(): all characteristics were read");
				// epochSeconds is a long, so times 1000 is done in long arithmetic and cannot
				// overflow int.
				mMeta.epoch = new Date(epochSeconds * 1000);
				// Offsets are relative to the device epoch: epoch 1000, start offset 60 and end
				// offset 3600 give start at 1060 s and stop at 4600 s, both times 1000 for
				// milliseconds.
				mMeta.startLoggingAt = new Date((epochSeconds + startOffsetSeconds) * 1000);
				mMeta.stopLoggingAt = new Date((epochSeconds + endOffsetSeconds) * 1000);
				// Enabled only with a positive period and a stop time still in the future by the
				// phone's clock.
				mMeta.enabled = (mMeta.logPeriod > 0) && new Date().before(mMeta.stopLoggingAt);
				// In seconds, not milliseconds: the epoch plus the end offset, 4600 in the example
				// above.
				mMeta.totalTimePeriod = epochSeconds + endOffsetSeconds;

				
				ZLog.DEBUG(TAG, "BTCommandRetrieveLoggingMetadata doOnCharacteristicRead(): metadata "
						+ "enabled = " + mMeta.enabled
						+ "\n, logPeriod = " + mMeta.logPeriod
						+ "\n, now = " + new Date()
						+ "\n, stopLoggingAt = " + mMeta.stopLoggingAt
						+ "\n, startLoggingAt = " + mMeta.startLoggingAt
						+ "\n, epoch = " + epochSeconds
						+ "\n, epochDate = " + mMeta.epoch
						+ "\n, startOffsetSeconds = " + startOffsetSeconds
						+ "\n, endOffSetSeconds = " + endOffsetSeconds
						+ "\n, batteryLevel = " + mMeta.batteryLevel
						+ "\n--------------------------------"
						);

				// The cap gets the finished metadata before the command is marked complete.
				mCap.onLogMetaDataReceived(mMeta);
				// Thus, ends the command's chain of events.
				onCommandCompleted(this, true);
			}
			else
			{
				ZLog.ERROR(TAG, "BTCommandRetrieveLoggingMetadata doOnCharacteristicRead(): not all characteristics were read - command incomplete");
			}
		};
		/**
		 * Clears the session's requesting-metadata flag so a cancelled request does not leave it
		 * set.
		 */
		@Override
		protected void doOnCancelled() {
			ZLog.INFO(TAG, "BTCommandRetrieveLoggingMetadata doOnCancelled(): setting cap's log session's 'requesting meta data' flag to false");
			LogSession.instance().setRequestingMetaDataStatus(mCap.getLogSession(), false);
		}
	}
	
	public void retrieveLogMetaData() {
		executeCommand(new BTCommandRetrieveLoggingMetadata());
	}

	/**
	 * Subscribes to a log-rows characteristic, writes the starting row index, and forwards each
	 * row from the notifications to the cap until a notification carries a flag byte other than 1.
	 */
	private class BTCommandRetrieveLogs extends BTCommand {
		private int mFromIndex;

		public BTCommandRetrieveLogs(int fromIndex) {
			super();
			mFromIndex = fromIndex;
		}

		public void doCommand() {
			ZLog.VERBOSE(TAG, "BTCommandRetrieveLogs (" + hashCode() + ") executing from row " + mFromIndex);
			
			// Marks the session as requesting rows; it is cleared after the final notification or
			// on cancel.
			LogSession.instance().setRequestingLogRowsStatus(mCap.getLogSession(), true);
			BluetoothGattService serviceLogging = mBTServices.get("84deaa10-5296-11e3-9cbe-0002a5d5c51b");
			BluetoothGattCharacteristic characteristicRequestLogs = serviceLogging.getCharacteristic(UUID.fromString("84deaa12-5296-11e3-9cbe-0002a5d5c51b"));
			BluetoothGattCharacteristic characteristicLogRows = serviceLogging.getCharacteristic(UUID.fromString("84deaa11-5296-11e3-9cbe-0002a5d5c51b"));

			// Signed 32-bit at offset 0, the row index the device is asked to start from.
			characteristicRequestLogs.setValue(mFromIndex, BluetoothGattCharacteristic.FORMAT_SINT32, 0);
			// Subscribes before writing the request, so rows sent in reply to the write already
			// have a subscriber.
			subscribeToNotifications(characteristicLogRows);

			writeCharacteristic(characteristicRequestLogs);
		}

		@Override
		protected void doOnCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				ZLog.DEBUG("BTCommandRetrieveLogs (" + this.hashCode() + ")", "doOnCharacteristicWritten(" + characteristic.getUuid().toString() + ", " + status + ")");
			}
			else
			{
				ZLog.DEBUG("BTCommandRetrieveLogs (" + this.hashCode() + ")", "doOnCharacteristicWritten(" + characteristic.getUuid().toString() + ", " + status + "): FAILED!");				
			}
		}
		@Override
		protected void doOnDescriptorWritten(BluetoothGattDescriptor descriptor, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				ZLog.DEBUG("BTCommandRetrieveLogs (" + this.hashCode() + ")", "doOnDescriptorWritten(" + descriptor.getUuid().toString() + ", " + status + ")");
			}
			else
			{
				ZLog.DEBUG("BTCommandRetrieveLogs (" + this.hashCode() + ")", "doOnDescriptorWritten(" + descriptor.getUuid().toString() + ", " + status + "): FAILED!");				
			}
		}

		@Override
		protected boolean doOnCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			boolean moreToWait = false;
			// new logs!!
			if (characteristic.getUuid().toString().equals("84deaa11-5296-11e3-9cbe-0002a5d5c51b")) {

				StringBuilder sb = new StringBuilder(1024);
				// Header layout: unsigned 16-bit first row index at offset 0, row count at 2,
				// session id at 3 and a flag byte at 4; rows start at offset 5.
				Integer firstRowIndex = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				sb.append("doOnCharacteristicChanged(): first row index = ");
				sb.append(firstRowIndex.intValue());

				Integer resultsInBuffer = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
				sb.append(", resultsInBuffer = ");
				sb.append(resultsInBuffer.intValue());

				Integer sessionId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
				sb.append(", sessionId = ");
				sb.append(sessionId.intValue());

				Integer lastRowsFlag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);

				// The flag byte equal to 1 means more notifications are expected; any other value
				// ends the stream.
				moreToWait = (1 == lastRowsFlag) ? true : false;

				for(int i = 0; i < resultsInBuffer; i++)
				{
					// Each row is 5 bytes: 24-bit mV ADC followed by 16-bit temperature.
					final int offset = 5 + (i*5);
	
					// getIntValue is little-endian, so four bytes are read and masked to the low
					// 24 bits, which are the row's first three bytes. For i = 2 the offset is 15:
					// bytes 15 to 17 hold the reading and bytes 18 to 19 the temperature.
					int vadc = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset) & 0xFFFFFF;
					int temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 3) & 0xFFFF;
					// Each row's absolute index is the header's first index plus its position in
					// the packet.
					mCap.onRequestedLogRetrieved(true, sessionId, firstRowIndex + i, vadc, temp, true);

					sb.append("[");					
					sb.append(firstRowIndex + i);
					sb.append(":");
					sb.append(vadc);
					sb.append("mVADC, ");
					sb.append(temp);// todo: use pref
					sb.append("temperatureCelsius] ");
					ZLog.DEBUG("BTCommandRetrieveLogs", "moreRowsExpected? " + moreToWait);
				}

				ZLog.DEBUG("BTCommandRetrieveLogs", sb.toString());

					// Last packet: unsubscribe, complete the command and clear the requesting-rows
					// flag on the cap's log session.
					if(!moreToWait) {
					// Unsubscribe, no more rows available.
					BluetoothGattCharacteristic characteristicLogRows = mBTServices
						.get("84deaa10-5296-11e3-9cbe-0002a5d5c51b").getCharacteristic(
						UUID.fromString("84deaa11-5296-11e3-9cbe-0002a5d5c51b"));
					
					unsubscribeFromNotifications(characteristicLogRows);
					ZLog.DEBUG("BTCommandRetrieveLogs (" + this.hashCode() + ")", "No more log rows expected, Unsubscribing from notifications");
					onCommandCompleted(this, true);
					LogSession.instance().setRequestingLogRowsStatus(mCap.getLogSession(), false);
				}
			}
			// Returning false also makes onCharacteristicChanged drop the subscription;
			// unsubscribeFromNotifications has already removed it, so that second removal finds
			// nothing.
			return moreToWait;
		}

		/**
		 * Uses the DTO's latest log session rather than mCap.getLogSession(), then completes the
		 * command as unsuccessful.
		 */
		protected void doOnCancelled() {
			LogSession.instance().setRequestingLogRowsStatus(mCap.getDTO().logSessionLatest, false);
			onCommandCompleted(this, false);
		}
	}

	public void retrieveLogs(int fromIndex) {
			executeCommand(new BTCommandRetrieveLogs(fromIndex));
		}

	/**
	 * Writes the epoch, start offset, end offset and period, reads them all back with the battery
	 * level and session id, and reports fresh metadata once the session id read finds nothing else
	 * pending.
	 */
	private class BTCommandStartLogging extends BTCommand {
		private int epochSeconds;
		private int startAfterSeconds;
		private int periodSeconds;
		private int endAfterSeconds;
		private Cap.LogMetadata meta = new Cap.LogMetadata();

		public BTCommandStartLogging(int epochSeconds, int startAfterSeconds, int periodSeconds, int endAfterSeconds) {
			super();
			this.epochSeconds = epochSeconds;
			this.startAfterSeconds = startAfterSeconds;
			this.periodSeconds = periodSeconds;
			this.endAfterSeconds = endAfterSeconds;
		}

		public void doCommand() {
			ZLog.VERBOSE(TAG, "BTCommandStartLogging executing");

			BluetoothGattService serviceLogging = mBTServices.get("84deaa10-5296-11e3-9cbe-0002a5d5c51b");
			BluetoothGattCharacteristic characteristicEpoch = serviceLogging.getCharacteristic(UUID.fromString("84deaa14-5296-11e3-9cbe-0002a5d5c51b"));
			BluetoothGattCharacteristic characteristicStartOffset = serviceLogging.getCharacteristic(UUID.fromString("84deaa15-5296-11e3-9cbe-0002a5d5c51b"));
			BluetoothGattCharacteristic characteristicPeriod = serviceLogging.getCharacteristic(UUID.fromString("84deaa13-5296-11e3-9cbe-0002a5d5c51b"));
			BluetoothGattCharacteristic characteristicEndOffset = serviceLogging.getCharacteristic(UUID.fromString("84deaa16-5296-11e3-9cbe-0002a5d5c51b"));
			BluetoothGattCharacteristic characteristicSessionIdentifier = serviceLogging.getCharacteristic(UUID.fromString("84deaa18-5296-11e3-9cbe-0002a5d5c51b"));

			ZLog.DEBUG("BTStartLoggingCommand", "Writing Epoch as " + this.epochSeconds);
			ZLog.DEBUG("BTStartLoggingCommand", "Writing Start offset as " + this.startAfterSeconds);
			ZLog.DEBUG("BTStartLoggingCommand", "Writing End offset as " + this.endAfterSeconds);
			ZLog.DEBUG("BTStartLoggingCommand", "Writing Period as " + this.periodSeconds);

			// All values are set before any write is queued; each is packed as four unsigned
			// bytes, and the period is written last.
			characteristicEpoch.setValue(epochSeconds, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			characteristicStartOffset.setValue(startAfterSeconds, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			characteristicPeriod.setValue(periodSeconds, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
			characteristicEndOffset.setValue(endAfterSeconds, BluetoothGattCharacteristic.FORMAT_UINT32, 0);

			writeCharacteristic(characteristicEpoch);
			writeCharacteristic(characteristicStartOffset);
			writeCharacteristic(characteristicEndOffset);
			writeCharacteristic(characteristicPeriod);
			// The read-backs are queued after all four writes, so they report the stored values;
			// each only logs, except the battery and session id reads.
			readCharacteristic(characteristicEpoch);
			readCharacteristic(characteristicStartOffset);
			readCharacteristic(characteristicEndOffset);
			readCharacteristic(characteristicPeriod);
			readCharacteristic(mBTServices.get("0000180f-0000-1000-8000-00805f9b34fb")
					.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")));
		// Queued last, so its callback normally arrives when everything else has been answered,
		// and its hook builds the metadata.
		readCharacteristic(characteristicSessionIdentifier);

			
		}

		@Override
		protected void doOnCharacteristicWritten(BluetoothGattCharacteristic characteristic, int status) {
			ZLog.DEBUG("BTTransport", "BTCommandStartLogging.doOnCharacteristicWritten(" + characteristic.getUuid().toString() + ", " + status + ")");
		}

		@Override
		protected void doOnCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			// The count for this read has already been lowered before the hook, so isDone is true
			// only if every other write and read has been answered.
			if (characteristic.getUuid().toString().equals("84deaa18-5296-11e3-9cbe-0002a5d5c51b")) {
					if (isDone()) {
						long currentTime = System.currentTimeMillis();

						this.meta.sessionIdentifier = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
						this.meta.enabled = true;
						this.meta.epoch = new Date(epochSeconds * 1000L);
						this.meta.logPeriod = periodSeconds;
						this.meta.nextSampleIndex = 0;
						// Start and stop are taken from the phone's current time, not the epoch.
						// The 1000L makes the product a long, so endAfterSeconds equal to
						// Integer.MAX_VALUE does not overflow.
						this.meta.startLoggingAt = new Date(currentTime + startAfterSeconds * 1000L);
						this.meta.stopLoggingAt = new Date(currentTime + endAfterSeconds * 1000L);

						mCap.onLogMetaDataReceived(this.meta);
						onCommandCompleted(this, true);
					}
				} else if (characteristic.getUuid().toString().equals("84deaa14-5296-11e3-9cbe-0002a5d5c51b")) {
					ZLog.DEBUG("BTCommandStartLogging", "Read back epoch as " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
				} else if (characteristic.getUuid().toString().equals("84deaa15-5296-11e3-9cbe-0002a5d5c51b")) {
					ZLog.DEBUG("BTCommandStartLogging", "Read back start offset as " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
				} else if (characteristic.getUuid().toString().equals("84deaa16-5296-11e3-9cbe-0002a5d5c51b")) {
					ZLog.DEBUG("BTCommandStartLogging", "Read back end offset as " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
				} else if (characteristic.getUuid().toString().equals("84deaa13-5296-11e3-9cbe-0002a5d5c51b")) {
					ZLog.DEBUG("BTCommandStartLogging", "Read back period as " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
				} else if (characteristic.getUuid().toString().equals("00002a19-0000-1000-8000-00805f9b34fb")) {
					// Stored here so it is already in meta when the session id read builds the
					// metadata, provided this read is answered first.
					this.meta.batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
					ZLog.DEBUG("BTCommandStartLogging", "Read back battery level as " + this.meta.batteryLevel);

				}
		}
	}

	/**
	 * Converts absolute dates into offsets in seconds from now. A null start date means start at
	 * once; a null end date means no end.
	 */
	public void startLogging(Date startDate, int periodSeconds, Date endDate) {
		ZLog.INFO(TAG, "startLogging()");
		// Seconds since the Unix epoch, narrowed to int to match the 32-bit fields sent to the
		// device.
		int now = (int) (System.currentTimeMillis() / 1000);
		// A start 90 s ahead gives 90; one 10 s in the past gives -10, which is clamped to 0
		// below.
		int startAfter = startDate != null ? (int) (startDate.getTime() / 1000) - now : 0;

		if (startAfter < 0) {
			startAfter = 0;
		}

		// Integer.MAX_VALUE stands for no end date; unlike startAfter, endAfter is not clamped.
		int endAfter = endDate != null ? (int) (endDate.getTime() / 1000) - now : Integer.MAX_VALUE;
		
		executeCommand(new BTCommandStartLogging(now, startAfter, periodSeconds, endAfter));
	}


	/**
	 * For log messages; unknown codes still give a string, which includes the raw number.
	 */
	public static String getStringForGattStatus(int status) {
		String statusStr = "";
		switch (status) {
		case BluetoothGatt.GATT_SUCCESS:
			statusStr = "GATT_SUCCESS";
			break;
		case BluetoothGatt.GATT_READ_NOT_PERMITTED:
			statusStr = "GATT_READ_NOT_PERMITTED";
			break;
		case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
			statusStr = "GATT_WRITE_NOT_PERMITTED";
			break;
		case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
			statusStr = "GATT_INSUFFICIENT_AUTHENTICATION";
			break;
		case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
			statusStr = "GATT_REQUEST_NOT_SUPPORTED";
			break;
		case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
			statusStr = "GATT_INSUFFICIENT_ENCRYPTION";
			break;
		case BluetoothGatt.GATT_INVALID_OFFSET:
			statusStr = "GATT_INVALID_OFFSET";
			break;
		case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
			statusStr = "GATT_INVALID_ATTRIBUTE_LENGTH";
			break;
		case BluetoothGatt.GATT_CONNECTION_CONGESTED:
			statusStr = "GATT_CONNECTION_CONGESTED";
			break;
		case BluetoothGatt.GATT_FAILURE:
			statusStr = "GATT_FAILURE";
			break;
		default:
			statusStr = status + " isn't a recognised status constant on BluetoothGattCharacteristic";
		}
		return statusStr;
	}


	/**
	 * Opens a direct connection with autoConnect false; all results go to mGattCallback, which
	 * discovers services and then starts the queued commands on its own BTConnection.
	 */
	public TordaroConnection createConnection() {
		ZLog.DEBUG(TAG, "createConnection()");

		if (mGattCallback == null) {
			ZLog.ERROR(TAG, "createConnection(): mGattCallback is null!");
			return null;
		}
		// getRemoteDevice throws on a malformed MAC, and a null adapter makes this call chain
		// throw; neither case is caught here.
		BluetoothGatt gatt = mBluetoothAdapter
			.getRemoteDevice(mDTO.macAddress)
			.connectGatt(getContext(), false, mGattCallback);

		// The wrapper returned here and the one built in onServicesDiscovered both wrap this GATT
		// client.
		return new BTConnection(gatt);
	}

	/**
	 * One queued GATT request: a type code picks the call, and either characteristic or descriptor
	 * is its target, depending on the factory method used.
	 */
	private static class GattOperation extends Operation {
		static GattOperation createReadOperation(BTCommand cmd, BluetoothGattCharacteristic characteristic) {
			GattOperation operation = new GattOperation();
			operation.cmd = cmd;
			operation.type = READ_CHARACTERISTIC;
			operation.characteristic = characteristic;
			return operation;
		}

		static GattOperation createWriteOperation(BTCommand cmd, BluetoothGattCharacteristic characteristic) {
			GattOperation operation = new GattOperation();
			operation.cmd = cmd;
			operation.type = WRITE_CHARACTERISTIC;
			operation.characteristic = characteristic;
			return operation;
		}

		static GattOperation createReadOperation(BTCommand cmd, BluetoothGattDescriptor descriptor) {
			GattOperation operation = new GattOperation();
			operation.cmd = cmd;
			operation.type = READ_DESCRIPTOR;
			operation.descriptor = descriptor;
			return operation;
		}

		static GattOperation createWriteOperation(BTCommand cmd, BluetoothGattDescriptor descriptor) {
			GattOperation operation = new GattOperation();
			operation.cmd = cmd;
			operation.type = WRITE_DESCRIPTOR;
			operation.descriptor = descriptor;
			return operation;
		}

		/**
		 * The subscribe flag decides whether doOperation enables or disables notifications for the
		 * characteristic.
		 */
		static GattOperation createNotificationOperation(BTCommand cmd, BluetoothGattCharacteristic characteristic, boolean subscribe) {
			GattOperation operation = new GattOperation();
			operation.cmd = cmd;
			operation.type = NOTIFICATION;
			operation.characteristic = characteristic;
			operation.subscribe = subscribe;
			return operation;
		}
		BluetoothGattCharacteristic characteristic;
		BluetoothGattDescriptor descriptor;
		/**
		 * Type codes tested by doOperation's switch; any other value is only logged.
		 */
		private static final int READ_CHARACTERISTIC = 1;
		private static final int WRITE_CHARACTERISTIC = 2;
		private static final int READ_DESCRIPTOR = 3;
		private static final int WRITE_DESCRIPTOR = 4;
		private static final int NOTIFICATION = 5;

		/**
		 * Dispatches on type to the matching request on the connection. The request calls only
		 * start the GATT action; the result arrives later through mGattCallback.
		 */
		@Override
		protected void doOperation(TordaroConnection connection) {
			BTConnection btConnection = (BTTransport.BTConnection) connection;
			// A null connection casts to null and reaches the else branch; a connection of another
			// class throws ClassCastException at the cast instead.
			if (btConnection != null) {
				switch (type) {
				case GattOperation.READ_CHARACTERISTIC:
					ZLog.DEBUG(TAG, "doOperation(): READ_CHARACTERISTIC");
					readCharacteristic(btConnection);
					break;
				case GattOperation.WRITE_CHARACTERISTIC:
					ZLog.DEBUG(TAG, "doOperation(): WRITE_CHARACTERISTIC");
					writeCharacteristic(btConnection);
					break;
				case GattOperation.READ_DESCRIPTOR:
					ZLog.DEBUG(TAG, "doOperation(): READ_DESCRIPTOR");
					readDescriptor(btConnection);
					break;
				case GattOperation.WRITE_DESCRIPTOR:
					ZLog.DEBUG(TAG, "doOperation(): WRITE_DESCRIPTOR");
					writeDescriptor(btConnection);
					break;
				case GattOperation.NOTIFICATION:
					notification(btConnection);
					break;
				default:
					ZLog.ERROR(TAG, "doOperation() has an unhandled operation type");
					break;
				}
			} else {

				ZLog.ERROR(TAG, "doOperation(): could not cast BTConnection to connection");
			}
		}

		protected void readCharacteristic(BTConnection connection) {
			connection.readCharacteristic(characteristic);
		}

		protected void writeCharacteristic(BTConnection connection) {
			connection.writeCharacteristic(characteristic);
		}

		protected void readDescriptor(BTConnection connection) {
			connection.readDescriptor(descriptor);
		}

		protected void writeDescriptor(BTConnection connection) {
			connection.writeDescriptor(descriptor);
		}

		/**
		 * Enables or disables local change delivery, then writes the device's client configuration
		 * descriptor so the device starts or stops sending.
		 */
		protected void notification(BTConnection connection) {
			ZLog.DEBUG(TAG, "doOperation(): NOTIFICATION");
			// A false result is only logged; the descriptor write below is still attempted.
			boolean notificationSuccess = connection.setCharacteristicNotification(characteristic, subscribe);

			if (!notificationSuccess) {
				ZLog.WARNING(TAG, "setCharacteristicNotification failed");
			}

			// 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
			UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
			// Null when the characteristic has no 0x2902 descriptor.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
			// Subscribing enables indications and unsubscribing disables them.
			descriptor.setValue(subscribe ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			
			// Tell the command it has one more descriptor write to wait for.
			((BTCommand)cmd).insertWriteDescriptor(descriptor);
			
			// insertWriteDescriptor registers the expected response without queuing an operation,
			// and the write is then made at once within this operation; writeDescriptor would have
			// queued a second operation instead.
			GattOperation.createWriteOperation((BTCommand)cmd, descriptor).doOperation(connection);
		}
	}
}
