/*
 * Names the security feature each ARMR rule protects and carries the label written into CEF log
 * records. fromArmrRule derives the constant from the rule type and, for HTTP, marshal, filesystem
 * and socket rules, from rule-specific attributes, testing them in a fixed order so a rule that
 * matches several branches gets the first match. A rule matching no branch triggers the ARMR
 * built-in self-test failure and yields null, so callers must handle a null result.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;

import valvirel.core.config.BuiltInSelfTest;

public enum ArmrSecurityFeature {
	ARMR_PATCH(ArmrRuleType.PATCH, "patch"),
	DNS_LOOKUP(ArmrRuleType.DNS, "dns"),
	FILESYSTEM_READ(ArmrRuleType.FILESYSTEM, "filesystem read"),
	FILESYSTEM_WRITE(ArmrRuleType.FILESYSTEM, "filesystem write"),
	FILESYSTEM_PATH_TRAVERSAL(ArmrRuleType.FILESYSTEM, "filesystem path traversal"),
	HTTP_SESSION_FIXATION(ArmrRuleType.HTTP, "session fixation"),
	HTTP_CSRF_SAME_ORIGIN(ArmrRuleType.HTTP, "http csrf same origin"),
	HTTP_CSRF_STP(ArmrRuleType.HTTP, "http csrf stp"),
	HTTP_HEADER(ArmrRuleType.HTTP, "http set header"),
	HTTP_INPUT_VALIDATION(ArmrRuleType.HTTP, "http input validation"),
	HTTP_INJECTION_PROTECTION_HEADERS(ArmrRuleType.HTTP, "http injection protection headers"),
	HTTP_INJECTION_PROTECTION_COOKIES(ArmrRuleType.HTTP, "http injection protection cookies"),
	HTTP_REDIRECT(ArmrRuleType.HTTP, "http open redirect"),
	HTTP_XSS(ArmrRuleType.HTTP, "http html xss"),
	MARSHAL_JAVA_SYSTEM(ArmrRuleType.MARSHAL, "marshal java deserialization system hardening"),
	MARSHAL_JAVA_DOS(ArmrRuleType.MARSHAL, "marshal java deserialization deny of service protection"),
	MARSHAL_EXTERNAL_XML_ENTITY(ArmrRuleType.MARSHAL, "marshal external xml entity protection"),
	NATIVE_LIBRARY(ArmrRuleType.LIBRARY, "library"),
	PROCESS_EXEC(ArmrRuleType.PROCESS, "process"),
	SANITIZATION_DATAINPUT(ArmrRuleType.SANITIZATION, "sanitization datainput"),
	SOCKET_ACCEPT(ArmrRuleType.SOCKET, "socket accept"),
	SOCKET_BIND(ArmrRuleType.SOCKET, "socket bind"),
	SOCKET_CONNECT(ArmrRuleType.SOCKET, "socket connect"),
	SOCKET_SERVERBIND(ArmrRuleType.SOCKET, "socket serverbind"),
	SOCKET_TCPTOSSL(ArmrRuleType.SOCKET, "socket tcptossl"),
	SOCKET_TLSUPGRADE(ArmrRuleType.SOCKET, "socket tlsupgrade"),
	SQL_INJECTION(ArmrRuleType.SQL, "sql injection"),
	;

	private final String cefSecurityFeatureLabel;

	ArmrSecurityFeature(ArmrRuleType ruleType, String cefSecurityFeatureLabel) {
		this.cefSecurityFeatureLabel = cefSecurityFeatureLabel;
	}

	/**
	 * Returns the fixed human-readable label given at declaration, for example "http csrf stp" for
	 * HTTP_CSRF_STP.
	 */
	public String getCefSecurityFeatureLabel() {
		return cefSecurityFeatureLabel;
	}

	/**
	 * Types without attributes to inspect (patch, sanitization, SQL, DNS, library, process) map
	 * directly. Every other case breaks out to the self-test failure and null when its attributes
	 * match none of the tested values.
	 */
	public static ArmrSecurityFeature fromArmrRule(ArmrRule rule) {
		switch (rule.getRuleType()) {
			case PATCH:
				return ARMR_PATCH;
			case HTTP:
				ArmrHttp httpRule = (ArmrHttp) rule;
				switch (httpRule.getSecurityFeature()) {
					case XSS:
						return HTTP_XSS;
					case INPUT_VALIDATION:
						return HTTP_INPUT_VALIDATION;
					case SESSION_FIXATION:
						return HTTP_SESSION_FIXATION;
					case CSRF:
						// The CSRF algorithm constant chooses synchronized-token or same-origin
						// protection; any other algorithm falls through to the unknown-feature
						// path.
						ArmrConstant csrfMethod = httpRule.getCsrfConfiguration().getAlgorithm();
						if (csrfMethod.equals(ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY)) {
							return HTTP_CSRF_STP;
						}else if (csrfMethod.equals(ArmrHttpConstants.SAME_ORIGIN_KEY)) {
							return HTTP_CSRF_SAME_ORIGIN;
						}
						break;
					case SET_HEADERS:
						return HTTP_HEADER;
					case OPEN_REDIRECT:
						return HTTP_REDIRECT;
					case RESPONSE_HEADER_INJECTION:
						// Only header and cookie injection types have constants here; another
						// injection type ends in null.
						ArmrHttpInjectionType injectionType = httpRule.getInjectionType();
						if (ArmrHttpInjectionType.HEADERS == injectionType) {
							return HTTP_INJECTION_PROTECTION_HEADERS;
						}else if (ArmrHttpInjectionType.COOKIES == injectionType) {
							return HTTP_INJECTION_PROTECTION_COOKIES;
						}
						break;
				}
				break;
			case MARSHAL:
				ArmrMarshal marshalRule = (ArmrMarshal) rule;
				// Checked in order, so a rule flagged for both denial of service and remote code
				// execution reports MARSHAL_JAVA_DOS, and the external XML entity config counts
				// only when neither flag is TRUE.
				if (marshalRule.onDenialOfService() == ArmrBoolean.TRUE) {
					return MARSHAL_JAVA_DOS;
				}else if (marshalRule.onRemoteCodeExecution() == ArmrBoolean.TRUE) {
					return MARSHAL_JAVA_SYSTEM;
				}else if (marshalRule.getExternalXmlEntityConfig() != null) {
					return MARSHAL_EXTERNAL_XML_ENTITY;
				}
				break;
			case FILESYSTEM:
				ArmrFileSystem fileSystemRule = (ArmrFileSystem) rule;
				// Path traversal flags win over the operation, the same test ArmrRules uses to
				// send such rules to the legacy sets.
				if (fileSystemRule.onPathTraversalAbsolute() == ArmrBoolean.TRUE || fileSystemRule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
					return FILESYSTEM_PATH_TRAVERSAL;
				}else if (fileSystemRule.getOperation() == ArmrFileSystemOperation.READ) {
					return FILESYSTEM_READ;
				}else if (fileSystemRule.getOperation() == ArmrFileSystemOperation.WRITE) {
					return FILESYSTEM_WRITE;
				}
				break;
			case SANITIZATION:
				return SANITIZATION_DATAINPUT;
			case SQL:
				return SQL_INJECTION;
			case DNS:
				return DNS_LOOKUP;
			case LIBRARY:
				return NATIVE_LIBRARY;
			case PROCESS:
				return PROCESS_EXEC;
			case SOCKET:
				ArmrSocket socketRule = (ArmrSocket) rule;
				ArmrSocketOperation operation = socketRule.getSocketOperation();
				if (ArmrSocketConstants.ACCEPT_KEY.equals(operation.getOperationName())) {
					// On accept, an action carrying an attribute is a connection-upgrade rule:
					// SECURE maps to TCP-to-SSL and UPGRADE_TLS to TLS upgrade, and any other
					// target or attribute ends in null. A plain action is an ordinary accept rule.
					if (socketRule.getAction() instanceof ArmrActionWithAttribute) {
						ArmrActionWithAttribute action = (ArmrActionWithAttribute) socketRule.getAction();
						if (ArmrActionTarget.CONNECTION.equals(action.getTarget())) {
							ArmrActionAttribute attribute = action.getAttribute();
							if (ArmrActionAttribute.SECURE.equals(attribute)) {
								return SOCKET_TCPTOSSL;
							}else if (ArmrActionAttribute.UPGRADE_TLS.equals(attribute)) {
								return SOCKET_TLSUPGRADE;
							}
						}
					}else {
						return SOCKET_ACCEPT;
					}
				}else if (ArmrSocketConstants.BIND_KEY.equals(operation.getOperationName())) {
					// The client-socket flag is tested first, so a bind rule with both flags TRUE
					// reports SOCKET_BIND, and one with neither ends in null.
					if (operation.onClientSocket() == ArmrBoolean.TRUE) {
						return SOCKET_BIND;
					}else if (operation.onServerSocket() == ArmrBoolean.TRUE) {
						return SOCKET_SERVERBIND;
					}
				}else if (ArmrSocketConstants.CONNECT_KEY.equals(operation.getOperationName())) {
					return SOCKET_CONNECT;
				}
				break;
		}
		// Reached after any break above; failIfEnabled decides whether this counts as a self-test
		// failure, and null is then returned.
		BuiltInSelfTest.ARMR.failIfEnabled("rule with unknown security feature");
		return null;
	}

}
