/*
 * Declares a class with no fields or methods.
 */
package fr.belmerix.gind.workflow.deduction.domain.collaborative;

public class Score {
}
