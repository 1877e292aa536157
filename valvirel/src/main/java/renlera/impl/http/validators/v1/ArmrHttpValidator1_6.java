package renlera.impl.http.validators.v1;

import renlera.api.ArmrList;
import renlera.api.http.ArmrHttpValidationType;

import java.util.List;
import java.util.Map;

/**
 * Validates an http rule of the 1.6 to 1.x languages, which also validate the HTTP method:
 * {@code validate(method: [get, post])}.
 */
@Deprecated
public class ArmrHttpValidator1_6 extends ArmrHttpValidator1_5 {

    public ArmrHttpValidator1_6(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    @Override
    protected List<ArmrHttpValidationType> validationTypes() {
        List<ArmrHttpValidationType> types = super.validationTypes();
        // Method validation is added on top of what 1.5 checks. Cookies, headers and regex come
        // from the parent.
        types.add(ArmrHttpValidationType.METHOD);
        return types;
    }
}
