/*
 * Declares an empty class with no fields or methods.
 */
package com.bellevan.exampl.model;

public class SubTopicsSkills {
}
