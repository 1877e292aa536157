package renlera.impl.http.validators.v1;

import renlera.api.ArmrList;
import renlera.api.http.ArmrHttpValidationType;

import java.util.List;
import java.util.Map;

/**
 * Validates an http rule of the 1.5 language, which also validates cookies and headers and adds
 * the {@code regex} of {@code validate}.
 */
@Deprecated
public class ArmrHttpValidator1_5 extends ArmrHttpValidator1_4 {

    public ArmrHttpValidator1_5(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    @Override
    protected List<ArmrHttpValidationType> validationTypes() {
        List<ArmrHttpValidationType> types = super.validationTypes();
        // Appends to the list the parent returns, so that list has to be a fresh, modifiable one.
        // A fixed-size list would throw here.
        types.add(ArmrHttpValidationType.COOKIES);
        types.add(ArmrHttpValidationType.HEADERS);
        return types;
    }

    @Override
    protected boolean isRegexSupported() {
        // Regex stays allowed for 1.6 as well, because ArmrHttpValidator1_6 inherits this method.
        return true;
    }
}
