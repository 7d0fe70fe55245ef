/*
 * Holds only a public Long _id, with no other fields or behavior.
 */
package com.bralanex.topaapp.model;

public class Ruta {
    public Long _id;
}
