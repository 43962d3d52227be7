import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * One worker thread runs each connection step, and run() picks the step from the current state, so
 * state must be set before a worker starts.
 */
public final class BluetoothLink implements SpriteConstants, Runnable, DiscoveryListener
{
    //  MEMBER VARIABLES  ===============================
    
    private final int maxDevices        = 10;
    
                                        //  Status codes.
    final static int BTSTATE_ERROR              = 0;
    final static int BTSTATE_NOT_CONNECTED      = 1;
    final static int BTSTATE_CREATING_SERVER    = 2;
    final static int BTSTATE_CREATING_CLIENT    = 3;
    final static int BTSTATE_LISTENING          = 4;
    final static int BTSTATE_SEARCHING_DEVICES  = 5;
    final static int BTSTATE_SEARCHED_DEVICES   = 6;
    final static int BTSTATE_SEARCHING_SERVICES = 7;
    final static int BTSTATE_SEARCHED_SERVICES  = 8;
    final static int BTSTATE_CONNECTING         = 9;
    final static int BTSTATE_CONNECTED          = 10;
    
    /**
     * Indexed by the BTSTATE codes, so the order must stay 0 to 10.
     */
    final static String[] btStateNames =
    {
        "BTSTATE_ERROR",
        "BTSTATE_NOT_CONNECTED",
        "BTSTATE_CREATING_SERVER",
        "BTSTATE_CREATING_CLIENT",
        "BTSTATE_LISTENING",
        "BTSTATE_SEARCHING_DEVICES",
        "BTSTATE_SEARCHED_DEVICES",
        "BTSTATE_SEARCHING_SERVICES",
        "BTSTATE_SEARCHED_SERVICES",
        "BTSTATE_CONNECTING",
        "BTSTATE_CONNECTED"
    };
    
                                        //  Network variables.
    private LocalDevice                  localDevice;       //  Client that uses this device.
    private RemoteDevice[]               devices;           //  Nearby devices.
    private RemoteDevice[]               matchedDevices;    //  Devices that offer the game service.
    private ServiceRecord[][]            serviceRecords;    //  Connection records of services on each device.
    private L2CAPConnection              connection;              //  Open connection to the other device.
    private L2CAPConnectionNotifier      connectionNotifier;      //  Listener for other client's attempts.
    private Thread                  worker;

    boolean                         isServer;
    int                             state;
    private int                     searchTransactionId;
    int deviceIndex;
    int deviceCount;
    int serviceCount;
                                        //  Data buffer variables.
    private int                     writeOffset;
    private int                     readOffset;
    private byte[]                  readBuffer;
    private byte[]                  writeBuffer;
    byte[][]                  deviceNames;
    
    
    //  MEMBER FUNCTIONS  ===============================
    
    public BluetoothLink()
    {
        try
        {
            //  Init LocalDevice.
            localDevice = LocalDevice.getLocalDevice();

            //  Init read/write buffers.
            readBuffer = new byte[20];
            // Messages are fixed at 20 bytes each way, for example five ints; writing past byte 20
            // throws.
            writeBuffer = new byte[20];
            writeOffset = readOffset = 0;

            //  Ready.
            setState(BTSTATE_NOT_CONNECTED);
        }
        catch (Exception e) { setState(BTSTATE_ERROR); }
    }
    //  end constructor.
    final void startServer()
    {
        try
        {
            disconnect();
            // run() reads this state to choose the server branch, so it is set before the thread
            // starts.
            setState(BTSTATE_CREATING_SERVER);
            //  Start server thread.
            isServer = true;
            worker = new Thread (this);
            worker.start();
        }
        //  Let the calling function know that an error occurred for displaying.
        catch (Exception e) { setState(BTSTATE_ERROR); }
    }
    //  end startServer().

    final void startClient()
    {
        try
        {
            disconnect();
            setState(BTSTATE_CREATING_CLIENT);
            //  Start client thread.
            isServer = false;
            worker = new Thread (this);
            worker.start();
        }
        //  Let the calling function know that an error occurred for displaying.
        catch (Exception e) { setState(BTSTATE_ERROR); }
    }
    //  end startClient().

    public final void run()
    {
        try
        {
        if (state == BTSTATE_CREATING_SERVER)
        {
            //  SERVER THREAD.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            //  Define service attributes and start L2CAP connection notifier.
            String connectionURL = "btl2cap://localhost:"+ "49B7F49E0B8547c986495C19F6000101" + ";authenticate=false;authorize=false;encrypt=false;TransmitMTU=672;name=CROCOCUP2009EU";
            connectionNotifier = (L2CAPConnectionNotifier) Connector.open(connectionURL);
            // acceptAndOpen below blocks this thread until a client connects or the notifier is
            // closed.
            setState(BTSTATE_LISTENING); 

            //  Accept any client connection.
            connection = connectionNotifier.acceptAndOpen();

            //  Connection made.
            if (connection != null)
            {
                localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                setState(BTSTATE_CONNECTED);
            }

            //  Connection not made - reset to not connect.
            else
                disconnect();
        }
        //  CLIENT THREAD.

        else if (state == BTSTATE_CREATING_CLIENT)
        {
            //  Find other devices.
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            devices = new RemoteDevice[maxDevices];
            matchedDevices = new RemoteDevice[maxDevices];
            serviceRecords = new ServiceRecord[maxDevices][];
            deviceNames = new byte[maxDevices][];
            // Counters restart for every new search; the arrays hold at most 10 devices.
            deviceCount = serviceCount = deviceIndex = 0;
            setState(BTSTATE_SEARCHING_DEVICES);
            // Returns at once; devices arrive through deviceDiscovered and inquiryCompleted on the
            // stack's thread.
            localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);

        }
        //  Connect to the selected device.
        else if (state == BTSTATE_CONNECTING  &&  !isServer)
        {
            // deviceIndex here is a position in the matched lists, not in devices, and the first
            // service record of that device is used.
            connection = (L2CAPConnection) Connector.open(serviceRecords[deviceIndex][0].getConnectionURL(0, false));
            //  Connection made.
            if (connection != null)
                setState(BTSTATE_CONNECTED);

            //  Connection not made - reset.
            else
                disconnect();
        }
        }
        catch (Exception e) { setState(BTSTATE_ERROR); }
    }
    //  END run().

    final void disconnect()
    {
        try
        {
            //  Close existing BT connections.
            if (connection != null)
            {
                connection.close();
                connection = null;
            }
            if (connectionNotifier != null)
            {
                connectionNotifier.close();
                connectionNotifier = null;
            }
            // Close errors are ignored, so the state always ends as NOT_CONNECTED.
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (Exception e)  {}
        setState(BTSTATE_NOT_CONNECTED);
    }
    //  end disconnect().

    final void searchServices(int index)
    {
        try
        {
            setState(BTSTATE_SEARCHING_SERVICES);
            // During the service search deviceIndex walks devices; serviceSearchCompleted advances
            // it.
            deviceIndex = index;
            UUID[] bluetookUUID = new UUID[1];
            // Must match the UUID in the server URL in run(), or clients never find the game
            // service.
            String szUuid = "49B7F49E0B8547c986495C19F6000101";
            bluetookUUID[0] = new UUID(szUuid, false);
            searchTransactionId = localDevice.getDiscoveryAgent().searchServices(null,
                                       bluetookUUID, devices[index], this);
        }
        //  Catch exceptions from search methods.
        catch (Exception e)
        {
            setState(BTSTATE_ERROR);
        }
    }

    //  Cancel any running search and connect to the given device.
    final void connectToDevice(int index)
    {
        // A search still running is cancelled; its late callbacks see CONNECTING and return
        // without effect.
        if (state == BTSTATE_SEARCHING_DEVICES)
            localDevice.getDiscoveryAgent().cancelInquiry(this);
        if (state == BTSTATE_SEARCHING_SERVICES)
            localDevice.getDiscoveryAgent().cancelServiceSearch(searchTransactionId);

        setState(BTSTATE_CONNECTING);
        // Position in matchedDevices, serviceRecords and deviceNames, as filled by
        // servicesDiscovered.
        deviceIndex = index;

        worker = new Thread (this);
        worker.start();
    }


    //  MISC.  --------------------------------------

    //  Set state and pause for 500 ms.
    private void setState(int state)
    {
        // Every state change holds the calling thread for 500 ms, including discovery callbacks
        // and failed sends.
        this.state = state;
        try {
            Thread.sleep(500);
        } catch (Exception e)  {}
    }


    //  DATA BUFFER FUNCTIONS  ----------------------

    //  Write to send buffer.
    final void writeInt(int value)
    {
        Game.putInt(value, writeBuffer, writeOffset);
        writeOffset += 4;
    }
    final void writeByte(int value)  { writeBuffer[writeOffset++] = (byte) value; }
    final boolean sendBuffer()
    {
        try
        {
            // Resetting first means the next message starts at byte 0 even if send throws; all 20
            // bytes are sent, including old bytes past writeOffset.
            writeOffset = 0;
            connection.send(writeBuffer);
            return true;
        }
        catch (Exception e) { setState(BTSTATE_ERROR);  return false; }
    }
    //  end sendBuffer().

    //  Read from receive buffer.
    final int readInt()
    {
        int value = Game.readInt(readBuffer, readOffset);
        readOffset += 4;

        return value;
    }
    /**
     * The byte is sign-extended, so values come back as -128 to 127.
     */
    final int readByte()  { return readBuffer[readOffset++]; }
    final int receiveBuffer()
    {
        try
        {
            // Returns 0 without blocking when nothing is waiting; errors also return 0, so callers
            // tell them apart by state.
            if (!connection.ready())
                return 0;

            // A shorter message leaves older bytes in the rest of the buffer.
            readOffset = 0;
            //  Returns the length of the received message.
            return connection.receive(readBuffer);
        }
        catch (Exception e) { setState(BTSTATE_ERROR);  return 0; }
    }


    //  BLUETOOTH DISCOVERY FUNCTIONS  --------------

    /**
     * INQUIRY callbacks.
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice,
            DeviceClass deviceClass)
    {
        //check whether call from the device discovery?
        if (state != BTSTATE_SEARCHING_DEVICES) return;

        //  Check if more than 10 devices are found?
        if (deviceCount >= maxDevices) return;

        //add this device in device vector aDevices
        devices[deviceCount++] = remoteDevice;
    }
    //  end deviceDiscovered().
    public final void inquiryCompleted(int discType)
    {
        //check whether call from the device discovery, inquiry.
        if (state != BTSTATE_SEARCHING_DEVICES) return;

        //  An inquiry that failed or was cancelled resets the link.
        if (discType != DiscoveryListener.INQUIRY_ERROR  &&
            discType != DiscoveryListener.INQUIRY_TERMINATED)
        {
            // Reached even when no device was found; deviceCount is then 0.
            setState(BTSTATE_SEARCHED_DEVICES);
        }
        else
        {
            disconnect();
        }
    }//end inquiryCompleted().


    /**
     * SEARCH callbacks.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] services)
    {
        //check whether call from services search?
        if (state != BTSTATE_SEARCHING_SERVICES) return;
        // Results from an older or cancelled search carry another transaction id and are dropped.
        if (transID != searchTransactionId) return;

        //  Check if more than 10 devices are found?
        if (serviceCount >= maxDevices) return;

        // If the name lookup throws, serviceCount does not advance and the next match overwrites
        // this slot.
        try
        {
            //  Store the device, its service records and its display name.
            matchedDevices[serviceCount] = devices[deviceIndex];
            serviceRecords[serviceCount] = services;
            String s = devices[deviceIndex].getFriendlyName(false).toUpperCase();
            // A 20-character name becomes its first 12 characters plus "...", 15 in all.
            if (s.length() > 12)
                s = s.substring(0, 12) +"...";
            deviceNames[serviceCount] = Game.encodeName(s);
            ++serviceCount;
        }  //  Catch errors for display user's friendly name.
        catch (Exception e)  {}
    }

    public final void serviceSearchCompleted(int transID, int respCode)
    {
        //check whether call from services search?
        if (state != BTSTATE_SEARCHING_SERVICES) return;
        if (transID != searchTransactionId) return;

        // SEARCHED_DEVICES asks the caller to search the next device; after the last device, or
        // when cancelled, the state becomes SEARCHED_SERVICES.
        ++deviceIndex;
        if (respCode != SERVICE_SEARCH_TERMINATED  &&
            deviceIndex < deviceCount)
        {
            //  More devices left to search.
            setState(BTSTATE_SEARCHED_DEVICES);
            return;
        }

        setState(BTSTATE_SEARCHED_SERVICES);
    }
    //  end serviceSearchCompleted().
}
