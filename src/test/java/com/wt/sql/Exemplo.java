/*
 * Runs a single Comando for every statement: setComandoSQL swaps the SQL while the QUERY type
 * stays set, and limpaParametros drops the values bound for the previous run. The return value of
 * executa is printed only for the inserts; the table setup ignores it.
 */
package com.wt.sql;

import java.sql.Types;

import javax.sql.rowset.CachedRowSet;

/**
 * Example: opens a connection from conexao.properties, inserts two rows with parameters, lists
 * them from a disconnected CachedRowSet and closes.
 */
public class Exemplo {

   public static void main(String[] args) throws Exception {
      Conexao conexao = new Conexao();
      if (!conexao.abreConexao("conexao", true)) {
         System.out.println(conexao.getErro());
         return;
      }
      Comando comando = new Comando("CREATE TABLE IF NOT EXISTS exemplo (nome VARCHAR(60), idade INT)", conexao.getConexao());
      comando.setTipoComando(TipoComando.QUERY);
      comando.executa();
      comando.setComandoSQL("DELETE FROM exemplo");
      comando.executa();

      comando.setComandoSQL("INSERT INTO exemplo (nome, idade) VALUES (?, ?)");
      String[] nomes = {"Ana", "Bruno"};
      for (int x = 0; x < nomes.length; x++) {
         // Cleared before each row, so each insert binds only that row's two values, with ages 30
         // and 31.
         comando.limpaParametros();
         comando.adicionaParametro("nome", Types.VARCHAR, nomes[x]);
         comando.adicionaParametro("idade", Types.INTEGER, 30 + x);
         System.out.println("Inseridas: " + comando.executa());
      }

      // The SELECT has no ? marks, so the insert values are cleared first.
      comando.limpaParametros();
      comando.setComandoSQL("SELECT nome, idade FROM exemplo ORDER BY nome");
      CachedRowSet linhas = comando.executaConsultaCache();
      // executaConsultaCache gives null on failure, and the reason is in getErro.
      if (linhas == null) {
         System.out.println(comando.getErro());
      } else {
         while (linhas.next()) {
            System.out.println(linhas.getString(1) + " (" + linhas.getInt(2) + ")");
         }
      }
      conexao.fechaConexao();
   }
}
