/*
 * Empty entity class with no fields or methods.
 */
package com.dormezo.app.entity;

public class BankCardInfo {
}
