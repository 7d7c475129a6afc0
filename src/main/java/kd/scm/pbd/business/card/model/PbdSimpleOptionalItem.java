/*
 * Serializable marker whose only member is its version id.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;

/**
 * One fixed choice of a simple (combo) optional config. Nothing reads its value or display name,
 * so it keeps neither.
 */
public class PbdSimpleOptionalItem implements Serializable {
    private static final long serialVersionUID = 1L;
}
