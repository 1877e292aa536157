/*
 * Turns the operation declaration of a socket rule into an ArmrSocketOperationImpl.
 * validateOperation first requires exactly one of accept, bind and connect in the symbol table. It
 * then reads that declaration's entries as server and client sides, each checked by
 * validateTarget. validateTarget fills in the wildcard address and the all-ports value for
 * anything left out, and relies on isPort and isPortRange for port values. Every unexpected entry
 * raises InvalidArmrRuleException with a message naming what is allowed.
 */
package renlera.impl.socket.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.impl.socket.ArmrAddressImpl;
import renlera.impl.socket.ArmrSocketOperationImpl;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates the operation of a socket rule: one of
 * {@code accept(server: {...})}, {@code connect(client: {...})} or
 * {@code bind(client: {...}, server: {...})}. A side is described by {@code address} (an IPv4
 * address or a hostname, {@code "0.0.0.0"} when left out) and {@code port} (a port, or
 * {@code [from, to]}; 0 or left out for every port).
 */
public class ArmrSocketOperationValidator implements FirstClassRuleObjectValidator {

    private static final List<ArmrConstant> OPERATIONS = Arrays.asList(
            ArmrSocketConstants.ACCEPT_KEY, ArmrSocketConstants.BIND_KEY, ArmrSocketConstants.CONNECT_KEY);

    /**
     * Port 0, used for both ends of the range when no port is given, stands for every port.
     */
    private static final ArmrInteger ALL_PORTS = ArmrPrimitives.newArmrInteger(0);
    private static final int MAX_PORT = 65535;

    private final Map<String, ArmrList> visitorSymbolTable;

    public ArmrSocketOperationValidator(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    public ArmrSocketOperation validateOperation() throws InvalidArmrRuleException {
        // Collects which operation keys are present. Zero keys, or two or more (for example both
        // accept and bind), are rejected alike.
        List<ArmrConstant> declared = new ArrayList<>();
        for (ArmrConstant operation : OPERATIONS) {
            if (visitorSymbolTable.containsKey(operation.toString())) {
                declared.add(operation);
            }
        }
        if (declared.size() != 1) {
            throw new InvalidArmrRuleException("ARMR socket rules must declare exactly one of: " + OPERATIONS);
        }
        ArmrConstant operation = declared.get(0);

        ArmrSocketOperationImpl.Target server = null;
        ArmrSocketOperationImpl.Target client = null;
        for (ArmrObjectIterator it = visitorSymbolTable.get(operation.toString()).getObjectIterator();
             it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject side = it.next();
            // A server side is taken once and never for connect. A client side is taken once and
            // never for accept, while bind takes both. A repeated side, a side the operation does
            // not allow, or an unnamed entry all fall to the else branch and fail.
            if (side instanceof ArmrNamedValue && ((ArmrNamedValue) side).getName().equals(ArmrSocketConstants.SERVER_KEY)
                    && server == null && !operation.equals(ArmrSocketConstants.CONNECT_KEY)) {
                server = validateTarget(operation, ((ArmrNamedValue) side).getArmrObject());
            } else if (side instanceof ArmrNamedValue && ((ArmrNamedValue) side).getName().equals(ArmrSocketConstants.CLIENT_KEY)
                    && client == null && !operation.equals(ArmrSocketConstants.ACCEPT_KEY)) {
                client = validateTarget(operation, ((ArmrNamedValue) side).getArmrObject());
            } else {
                throw new InvalidArmrRuleException("unsupported parameter \"" + side + "\" of \"" + operation + "\"");
            }
        }
        // Reached with an empty declaration such as accept(). The message names the side the
        // operation needs, or either side for bind.
        if (server == null && client == null) {
            throw new InvalidArmrRuleException("\"" + operation + "\" must describe its "
                    + (operation.equals(ArmrSocketConstants.ACCEPT_KEY) ? ArmrSocketConstants.SERVER_KEY
                    : operation.equals(ArmrSocketConstants.CONNECT_KEY) ? ArmrSocketConstants.CLIENT_KEY
                    : ArmrSocketConstants.CLIENT_KEY + " or " + ArmrSocketConstants.SERVER_KEY) + " side");
        }
        return new ArmrSocketOperationImpl(operation, server, client);
    }

    private static ArmrSocketOperationImpl.Target validateTarget(ArmrConstant operation, ArmrObject description)
            throws InvalidArmrRuleException {
        if (!(description instanceof ArmrList)) {
            throw new InvalidArmrRuleException("a side of \"" + operation + "\" must be a dictionary of "
                    + ArmrSocketConstants.ADDRESS_KEY + " and " + ArmrSocketConstants.PORT_KEY);
        }
        ArmrString address = ArmrSocketConstants.IPV4_WILDCARD;
        ArmrInteger fromPort = ALL_PORTS;
        ArmrInteger toPort = ALL_PORTS;
        for (ArmrObjectIterator it = ((ArmrList) description).getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject entry = it.next();
            // Unnamed entries get a null name, which no key equals, so they end up in the error
            // branch.
            ArmrConstant name = entry instanceof ArmrNamedValue ? ((ArmrNamedValue) entry).getName() : null;
            ArmrObject value = entry instanceof ArmrNamedValue ? ((ArmrNamedValue) entry).getArmrObject() : null;
            // An empty address string is rejected rather than falling back to the wildcard. A key
            // given twice is not checked, so the later entry wins.
            if (ArmrSocketConstants.ADDRESS_KEY.equals(name) && value instanceof ArmrString
                    && ((ArmrString) value).isEmpty() == ArmrBoolean.FALSE) {
                address = (ArmrString) value;
            } else if (ArmrSocketConstants.PORT_KEY.equals(name) && isPort(value)) {
                fromPort = (ArmrInteger) value;
                toPort = (ArmrInteger) value;
            } else if (ArmrSocketConstants.PORT_KEY.equals(name) && isPortRange(value)) {
                // isPortRange has already confirmed two in-range integers with from no greater
                // than to, so two next() calls are enough.
                ArmrObjectIterator ports = ((ArmrList) value).getObjectIterator();
                fromPort = (ArmrInteger) ports.next();
                toPort = (ArmrInteger) ports.next();
            } else {
                throw new InvalidArmrRuleException("unsupported entry \"" + entry + "\" of \"" + operation
                        + "\". A side takes " + ArmrSocketConstants.ADDRESS_KEY + ": \"address\" and "
                        + ArmrSocketConstants.PORT_KEY + ": port or [from, to] (0 to " + MAX_PORT + ")");
            }
        }
        return new ArmrSocketOperationImpl.Target(ArmrAddressImpl.fromString(address), fromPort, toPort);
    }

    private static boolean isPort(ArmrObject value) {
        if (!(value instanceof ArmrInteger)) {
            return false;
        }
        int port = ArmrPrimitives.toJavaInt((ArmrInteger) value);
        return port >= 0 && port <= MAX_PORT;
    }

    private static boolean isPortRange(ArmrObject value) {
        // The size is checked first, so the two next() calls below cannot run past the end.
        if (!(value instanceof ArmrList) || ArmrPrimitives.toJavaInt(((ArmrList) value).size()) != 2) {
            return false;
        }
        ArmrObjectIterator ports = ((ArmrList) value).getObjectIterator();
        ArmrObject from = ports.next();
        ArmrObject to = ports.next();
        // from equal to to is allowed, so [80, 80] is a one-port range. [2048, 1024] is rejected.
        return isPort(from) && isPort(to) && ((ArmrInteger) from).isGreaterThan((ArmrInteger) to) == ArmrBoolean.FALSE;
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return OPERATIONS;
    }
}
