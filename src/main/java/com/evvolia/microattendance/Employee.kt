/*
 * Holds an employee's identity, fingerprint template, timezone and monthly salary.
 */
package com.evvolia.microattendance

data class Employee(
    val id: String,
    val name: String,
    val fingerprintTemplate: ByteArray,
    val createdAt: String,
    val timezone: String,
    val monthlySalary: Double = 0.0
)
