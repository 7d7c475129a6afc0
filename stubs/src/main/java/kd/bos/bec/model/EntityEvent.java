// Stand-in for the platform's entity event: an operation run on records of one form, named by their business keys.
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {

    private String entityNumber;
    private String operation;
    private List<String> businesskeys = new ArrayList<>();

    public EntityEvent() {
    }

    public EntityEvent(String entityNumber, String operation, List<String> businesskeys) {
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
