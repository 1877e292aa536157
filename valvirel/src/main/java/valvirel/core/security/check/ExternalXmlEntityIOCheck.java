/*
 * Buffers text from the read hooks and classifies what has arrived so far as undetermined, not
 * XML, SAFE or UNSAFE. Input in the NOT_XML or SAFE state is no longer buffered. After a
 * "<!DOCTYPE" is found, buffering goes on until a "[" and a "]" both appear at or after that
 * offset, or until the stream ends. Then the whole buffer is parsed as XML, and the DTD, each
 * entity and the body references are tested against rules from MarshalRuleStorage. Each rule that
 * matches is logged, and a PROTECT action aborts the read with an IOException.
 */
package valvirel.core.security.check;

import renlera.api.core.ArmrActionType;
import renlera.api.marshal.ArmrMarshal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.Messages;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;
import valvirel.core.security.xml.Reference;
import valvirel.core.security.xml.XML;
import valvirel.core.utils.ByteUtils;

public class ExternalXmlEntityIOCheck extends IOCheck {

    /**
     * UNDETERMINED means more input is needed, NOT_XML and SAFE stop all buffering, and UNSAFE
     * means a DOCTYPE was seen and its internal subset must be inspected.
     */
    enum XMLType {
        UNDETERMINED, NOT_XML, SAFE, UNSAFE
    }

    /**
     * These markers are encoded with the platform default charset, the same one used for the
     * buffered chars and lines.
     */
    private static final byte[] OPEN_XML_DOCTYPE = "<!DOCTYPE".getBytes();
    private static final byte[] OPEN_DTD_SCHEMA = "[".getBytes();
    private static final byte[] CLOSE_DTD_SCHEMA = "]".getBytes();
    private static final byte[] OPEN_XML_DECLARATION = "<?xml".getBytes();
    private static final byte[] CLOSE_XML_DECLARATION = "?>".getBytes();
    private static final byte[] CLOSE_XML_COMMENT = "-->".getBytes();
    private static final byte[] OPEN_TAG = "<".getBytes();
    private static final byte[] CLOSE_TAG = ">".getBytes();

    /**
     * Holds every byte received while the type is UNDETERMINED or UNSAFE, and the shown code never
     * resets it.
     */
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private XMLType xmlType = XMLType.UNDETERMINED;
    /**
     * Offset of "<!DOCTYPE" in the buffer, so brackets that come before it do not count as the DTD
     * subset.
     */
    private int openDOCTYPEIdx = 0;

    @Override
    public void performSecurityCheck() throws IOException {
        final MarshalRuleStorage ruleStorage = MarshalRuleStorage.getRuleStorage();
        // With no storage or no XXE configuration, nothing is parsed and the buffer goes
        // unchecked.
        if (null == ruleStorage || !ruleStorage.hasXXEConfiguration()) {
            return;
        }
        // Parses the entire buffer each time this runs, decoded with the default charset.
        XML xml = XML.create(baos.toString());
        final DTD dtd = xml.getDTD();
        checkExternalUri(ruleStorage, xml, dtd);
        for (Entity entity : dtd.getEntities()) {
            checkCircularReference(ruleStorage, dtd, xml, entity);
            checkExternalUri(ruleStorage, xml, entity);
            // The same count limit is applied twice: to the entity's direct references, and to the
            // count the DTD computes when it follows the references.
            checkEntityReferenceLimit(ruleStorage, entity.getReferences().size(), xml, entity);
            checkEntityReferenceLimit(ruleStorage, dtd.getActualEntityReferenceCount(entity), xml, entity);
            checkEntityReferenceExpansionLimit(ruleStorage, dtd.getActualEntityStringLength(entity), xml, entity);
        }
        // The number of distinct body references is checked first, then each reference's own
        // occurrence count.
        checkBodyReferenceLimit(ruleStorage, xml.getBody().getReferences().size(), xml);
        for (Reference reference : xml.getBody().getReferences()) {
            checkBodyReferenceLimit(ruleStorage, reference.getCount(), xml);
        }
    }

    /**
     * Serves both the DTD and each entity through Externable, and triggers only when storage
     * returns a rule for its source.
     */
    private static void checkExternalUri(MarshalRuleStorage ruleStorage, XML xml, Externable externable) throws IOException {
        final ArmrMarshal rule = ruleStorage.getXXERuleForExternable(externable);
        if (null == rule) {
            return;
        }
        final String message = Messages.Xxe.xmlIsUsingExternalSource(externable.getSource().getFullSource());
        logAndProtect(ruleStorage, rule, message, xml);
    }

    private static void checkCircularReference(MarshalRuleStorage ruleStorage, DTD dtd, XML xml, Entity entity) throws IOException {
        final ArmrMarshal rule = ruleStorage.getXXERuleForCircularEntity(dtd, entity);
        if (null == rule) {
            return;
        }
        final String message = Messages.Xxe.xmlHasCircularReference(entity.getName());
        logAndProtect(ruleStorage, rule, message, xml);
    }

    /**
     * Each check helper follows the same pattern: storage returns the rule the value violates, or
     * null if none applies.
     */
    private static void checkEntityReferenceLimit(MarshalRuleStorage ruleStorage, long count, XML xml, Entity entity) throws IOException {
        final ArmrMarshal rule = ruleStorage.getXXERuleForRefCount(count);
        if (null == rule) {
            return;
        }
        final String ruleDescription = MarshalRuleStorage.getConfiguredRefLimitMessage(rule);
        final String message = Messages.Xxe.referenceLimit(entity.getName(), count, ruleDescription);
        logAndProtect(ruleStorage, rule, message, xml);
    }

    private static void checkEntityReferenceExpansionLimit(MarshalRuleStorage ruleStorage, long length, XML xml, Entity entity) throws IOException {
        final ArmrMarshal rule = ruleStorage.getXXERuleForExpansionLength(length);
        if (null == rule) {
            return;
        }
        final String ruleDescription = MarshalRuleStorage.getConfiguredRefExpansionLimitMessage(rule);
        final String message = Messages.Xxe.referenceExpansionLimit(entity.getName(), length, ruleDescription);
        logAndProtect(ruleStorage, rule, message, xml);
    }

    private static void checkBodyReferenceLimit(MarshalRuleStorage ruleStorage, long count, XML xml) throws IOException {
        final ArmrMarshal rule = ruleStorage.getXXERuleForRefCount(count);
        if (null == rule) {
            return;
        }
        final String ruleDescription = MarshalRuleStorage.getConfiguredRefLimitMessage(rule);
        final String message = Messages.Xxe.bodyReferenceLimit(count, ruleDescription);
        logAndProtect(ruleStorage, rule, message, xml);
    }

    /**
     * The log gets the serialized XML. Only PROTECT throws, so other actions let the remaining
     * checks run, while a throw skips every later check.
     */
    private static void logAndProtect(MarshalRuleStorage ruleStorage, ArmrMarshal rule, String message, XML xml) throws IOException {
        ruleStorage.log(rule, message, xml.toString());
        final ArmrActionType actionType = rule.getAction().getActionType();
        if (ArmrActionType.PROTECT.equals(actionType)) {
            throw new IOException(message);
        }
    }

    @Override
    public void check(int c) throws IOException {
        if (XMLType.NOT_XML.equals(xmlType) || XMLType.SAFE.equals(xmlType)) {
            return;
        }
        // At end of stream the check runs on whatever is buffered, even if the type is still
        // UNDETERMINED.
        if (hasStreamEnded(c)) {
            performSecurityCheck();
            return;
        }
        // ByteArrayOutputStream.write(int) keeps only the low eight bits of c.
        baos.write(c);
        checkByteArrayOutputStream();
    }

    /**
     * Input that arrives through this overload and the CharBuffer overload is neither buffered nor
     * checked.
     */
    @Override
    public void check(int n, char[] cbuf) throws IOException {
    }

    @Override
    public void check(int n, CharBuffer cbuf) throws IOException {
    }

    @Override
    public void check(int n, char[] cbuf, int arrayOffset, int arrayLen) throws IOException {
        if (XMLType.NOT_XML.equals(xmlType) || XMLType.SAFE.equals(xmlType)) {
            return;
        }
        if (hasStreamEnded(n)) {
            performSecurityCheck();
            return;
        }
        // Copies n chars starting at arrayOffset and encodes them with the default charset before
        // buffering.
        baos.write(new String(cbuf, arrayOffset, n).getBytes());
        checkByteArrayOutputStream();
    }

    @Override
    public void checkLine(String line) throws IOException {
        if (XMLType.NOT_XML.equals(xmlType) || XMLType.SAFE.equals(xmlType)) {
            return;
        }
        // A null line marks the end of the stream for line-based reads.
        if (hasStreamEnded(line)) {
            performSecurityCheck();
            return;
        }
        baos.write(line.getBytes());
        checkByteArrayOutputStream();
    }

    /**
     * The Object and plain byte[] overloads ignore their input.
     */
    @Override
    public void checkLines(Object o) throws IOException {
    }

    @Override
    public void check(int n, byte[] buffer) throws IOException {
    }

    @Override
    public void check(int n, byte[] buffer, int offset, int length) throws IOException {
        if (XMLType.NOT_XML.equals(xmlType) || XMLType.SAFE.equals(xmlType)) {
            return;
        }
        if (hasStreamEnded(n)) {
            performSecurityCheck();
            return;
        }
        // Buffers the n bytes just read, starting at offset.
        baos.write(buffer, offset, n);
        checkByteArrayOutputStream();
    }

    @Override
    public void checkLine(int n, byte[] buffer, int offset, int length) throws IOException {
        if (XMLType.NOT_XML.equals(xmlType) || XMLType.SAFE.equals(xmlType)) {
            return;
        }
        if (hasStreamEnded(n)) {
            performSecurityCheck();
            return;
        }
        baos.write(buffer, offset, n);
        checkByteArrayOutputStream();
    }

    /**
     * Classifies only while the type is UNDETERMINED. Once it is UNSAFE, every new chunk is
     * searched again for "[" and "]" from the DOCTYPE offset. For example, "<!DOCTYPE a [" waits,
     * and appending " <!ENTITY e 'x'> ]>" triggers the check.
     */
    private void checkByteArrayOutputStream() throws IOException {
        byte[] dataUsedForUpdateXmlType = null;
        if (XMLType.UNDETERMINED.equals(xmlType)) {
            // If the type was computed just now, this snapshot is reused for the bracket search
            // instead of copying the buffer again.
            dataUsedForUpdateXmlType = baos.toByteArray();
            xmlType = updateXmlType(baos.toByteArray());
        }
        if (XMLType.UNSAFE.equals(xmlType)) {
            byte[] data = null == dataUsedForUpdateXmlType ? baos.toByteArray() : dataUsedForUpdateXmlType;
            if (!ExternalXmlEntityIOCheck.hasOpeningDTDSchema(data, openDOCTYPEIdx)) {
                return;
            }
            if (!ExternalXmlEntityIOCheck.hasClosingDTDSchema(data, openDOCTYPEIdx)) {
                return;
            }
            performSecurityCheck();
        }
    }

    /**
     * The order of tests matters. Whitespace only gives UNDETERMINED, and "hello" gives NOT_XML.
     * "<!DOCTYPE" anywhere gives UNSAFE and records its offset. A declaration is handled
     * separately. A closed comment keeps the type UNDETERMINED, since "-->" also contains ">".
     * Otherwise "<root>" gives SAFE and "<ro" stays UNDETERMINED.
     */
    XMLType updateXmlType(byte[] data) {
        if (ByteUtils.isWhitespace(data)) {
            return XMLType.UNDETERMINED;
        }
        if (!startsWithValidOpeningXmlToken(data)) {
            return XMLType.NOT_XML;
        }
        int doctypeIdxFound;
        if ((doctypeIdxFound = ByteUtils.indexOf(data, OPEN_XML_DOCTYPE)) > -1) {
            openDOCTYPEIdx = doctypeIdxFound;
            return XMLType.UNSAFE;
        }
        if (ByteUtils.contains(data, OPEN_XML_DECLARATION)) {
            return checkFromOpeningXmlDeclaration(data);
        }
        // Any buffer containing "-->" and no DOCTYPE or declaration stays UNDETERMINED, so
        // buffering continues.
        if (ByteUtils.lastIndexOf(data, CLOSE_XML_COMMENT) > -1) {
            return XMLType.UNDETERMINED;
        }
        if (ByteUtils.lastIndexOf(data, CLOSE_TAG) > -1) {
            return XMLType.SAFE;
        }
        return XMLType.UNDETERMINED;
    }

    /**
     * Looks past the last "?>" and any whitespace. It needs more than nine bytes, the length of
     * "<!DOCTYPE", so a partly arrived "<!DOC" is not taken for an ordinary tag. For example,
     * "<?xml version='1.0'?>\n<root>" leaves six bytes and stays UNDETERMINED. Once
     * "<root>data</root>" arrives there are seventeen, and a "<" makes it SAFE.
     */
    private XMLType checkFromOpeningXmlDeclaration(byte[] data) {
        int closeXmlDeclarationIdx;
        if ((closeXmlDeclarationIdx = ByteUtils.lastIndexOf(data, CLOSE_XML_DECLARATION)) > -1) {
            int idxAfterWhitespaces;
            if ((idxAfterWhitespaces = ByteUtils.nextNonWhitespaceIndex(data, closeXmlDeclarationIdx + CLOSE_XML_DECLARATION.length)) > -1) {
                if (data.length - idxAfterWhitespaces > ExternalXmlEntityIOCheck.OPEN_XML_DOCTYPE.length) {
                    // A full DOCTYPE would already have matched in updateXmlType, so a later
                    // "<?xml" is the only further case held back here.
                    if (ByteUtils.contains(data, OPEN_XML_DECLARATION, idxAfterWhitespaces)) {
                        // Another XML declaration after the first one leaves the type undetermined
                        return XMLType.UNDETERMINED;
                    }
                    return ByteUtils.contains(data, OPEN_TAG, idxAfterWhitespaces) ? XMLType.SAFE : XMLType.UNDETERMINED;
                }
                return XMLType.UNDETERMINED;
            }
            return XMLType.UNDETERMINED;
        }
        return XMLType.UNDETERMINED;
    }

    /**
     * Tests only the start of the buffer.
     */
    private static boolean startsWithValidOpeningXmlToken(byte[] data) {
        return ByteUtils.startsWith(data, OPEN_XML_DOCTYPE) || ByteUtils.startsWith(data, OPEN_XML_DECLARATION) || ByteUtils.startsWith(data, OPEN_TAG);
    }

    /**
     * Searches from the DOCTYPE offset, so a "[" that appears earlier in the buffer is not
     * counted.
     */
    private static boolean hasOpeningDTDSchema(byte[] data, int idx) {
        return ByteUtils.contains(data, OPEN_DTD_SCHEMA, idx);
    }

    /**
     * Any "]" at or after the DOCTYPE offset satisfies this test, not necessarily one that follows
     * the "[".
     */
    private static boolean hasClosingDTDSchema(byte[] data, int idx) {
        return ByteUtils.contains(data, CLOSE_DTD_SCHEMA, idx);
    }
}
