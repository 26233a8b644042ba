package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

/**
 * A model built from one node of the knowledge space.
 */
public abstract class AbstractModel<T extends GJaxbNode> {

    protected final T node;

    protected AbstractModel(T node) {
        this.node = node;
    }

    public String getId() {
        return node.getId();
    }

    public String getName() {
        return node.getName();
    }
}
