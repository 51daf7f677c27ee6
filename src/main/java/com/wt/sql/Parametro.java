/*
 * Holds one parameter for Comando: a name used for stored-procedure binding, a java.sql.Types code
 * and the value; only the constructor sets the fields.
 */
package com.wt.sql;

public class Parametro {

   private String nome;
   private int tipoSQL;
   private Object valor;

   public Parametro(String nome, int tipoSQL, Object valor) {
      setNome(nome);
      setTipoSQL(tipoSQL);
      setValor(valor);
   }

   public String getNome() {
      return nome;
   }

   private void setNome(String nome) {
      this.nome = nome;
   }

   public int getTipoSQL() {
      return tipoSQL;
   }

   private void setTipoSQL(int tipoSQL) {
      this.tipoSQL = tipoSQL;
   }

   public Object getValor() {
      return valor;
   }

   private void setValor(Object valor) {
      this.valor = valor;
   }
}
