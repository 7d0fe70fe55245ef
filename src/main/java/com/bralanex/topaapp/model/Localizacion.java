/*
 * Holds only a public Long _id, with no other fields or behavior.
 */
package com.bralanex.topaapp.model;

public class Localizacion {
    public Long _id;
}
