package obnonex.safezone;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * This class is used for Dynatrace support.
 */
public final class DynatraceSupport {

    private static Logger logger = Logger.getInstance();

    private static final String HANDLE_COMMAND = "HANDLE_COMMAND";

    private static final String ADD_EVENTS = "ADD_EVENTS";

    private static final String GET_METHOD = "GET_METHOD";

    private static final String GET_FIELD = "GET_FIELD";

    /**
     * Commands that arrive before init are queued here in order, each stored as a name plus its
     * argument array.
     */
    private static LinkedList<Object[]> savedCommands;

    private static volatile InvocationHandler guestHandler;

    /**
     * Copies the remaining buffer contents and passes the command on to the guest handler.
     */
    public static void handleCommand(final int arg1, final int arg2, final ByteBuffer buffer)
    {
        try {
            byte[] bb = null;
            if (buffer != null) {
                final int position = buffer.position();
                // Only the bytes from position up to limit are copied; a position of 3 with a
                // limit of 10 gives 7 bytes.
                bb = new byte[buffer.limit() - position];
                buffer.get(bb, 0, bb.length);
                // Position buffer for original caller.
                buffer.position(position);
            }
            // The byte array is a private copy, so the guest handler can keep it after the caller
            // reuses the buffer.
            saveOrSendCommand(HANDLE_COMMAND, Integer.valueOf(arg1), Integer.valueOf(arg2), bb);
        } catch (Throwable e) {
            logger.severe(e);
        }
    }

    private static synchronized void saveOrSendCommand(String name, Object... args) throws Throwable
    {
        // This check and the queueing share the class lock with init, so no command is lost
        // between flushing the queue and setting the handler.
        if (guestHandler == null) {
            if (savedCommands == null) {
                savedCommands = new LinkedList<>();
            }
            savedCommands.add(new Object[] {name, args});
        } else {
            sendCommand(name, args);
        }
    }

    private static void sendCommand(String name, Object... args) throws Throwable
    {
        if (guestHandler != null) {
            // The command name is passed as the proxy argument and the Method argument is always
            // null.
            guestHandler.invoke(name, null, args);
        }
    }

    /**
     * Sets the guest handler to use for sending commands.  If commands have been sent before this method is called those
     * commands will be sent as soon as the handler is set.
     */
    public static synchronized void init(InvocationHandler guestHandler) throws Throwable
    {
        // Queued commands are replayed before the handler becomes visible, so they run ahead of
        // any new command.
        if (savedCommands != null) {
            for (Object[] command : savedCommands) {
                guestHandler.invoke(command[0], null, (Object[])command[1]);
            }
            savedCommands = null;
        }
        DynatraceSupport.guestHandler = guestHandler;
    }

    /**
     * Sends the ADD_EVENTS command to the guest handler, if one is set.
     */
    public static void addEvents()
    {
        try {
            // ADD_EVENTS is never queued; it is dropped when no handler is set yet.
            sendCommand(ADD_EVENTS);
        } catch (Throwable e) {
            logger.severe(e);
        }
    }

    /**
     * Reports a method to the guest handler.
     */
    public static synchronized void GetMethod(Method method)
    {
        try {
            saveOrSendCommand(GET_METHOD, method);
        } catch (Throwable e) {
            logger.severe(e);
        }
    }

    /**
     * Reports a field to the guest handler.
     */
    public static void GetField(Field field)
    {
        try {
            saveOrSendCommand(GET_FIELD, field);
        } catch (Throwable e) {
            logger.severe(e);
        }
    }

}
