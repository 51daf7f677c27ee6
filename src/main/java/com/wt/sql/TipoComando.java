/*
 * Integer codes Comando switches on: plain prepared statement or stored-procedure call.
 */
package com.wt.sql;

public class TipoComando {

   public final static int QUERY = 1;
   public final static int STORED_PROCEDURE = 2;
}
