/*
 * Declares a single refresh method for types that can be asked to reload.
 */
package com.prinetec.app

interface Refreshable { fun refresh() }
