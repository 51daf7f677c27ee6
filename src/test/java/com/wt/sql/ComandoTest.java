/*
 * Tests Comando against the MariaDB database named by the conexao bundle: each test opens a
 * Conexao, resets comando_teste and its two procedures with preparaBanco, and closes afterwards. A
 * Comando is built from SQL and a JDBC connection, given a TipoComando and parameters, then run
 * with executa for a row count, executaConsulta for a live ResultSet that fechaComando closes, or
 * executaConsultaCache for a CachedRowSet. Failures come back as return values, with the message
 * in getErro. The static helpers are shared with OracleTest, which runs them over the
 * OracleStandIn driver.
 */
package com.wt.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.rowset.CachedRowSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ComandoTest {

   private Conexao conexao;

   /**
    * Table comando_teste with rows 1 'um' and 2 'dois', procedure insere_teste(pId, pNome) and
    * procedure consulta_teste(pId), which selects the rows from pId on.
    */
   static void preparaBanco(Connection conexao) throws Exception {
      Statement comando = conexao.createStatement();
      comando.execute("CREATE TABLE IF NOT EXISTS comando_teste (id INT, nome VARCHAR(60))");
      // Emptying and refilling the table makes every test start from exactly rows 1 and 2, even
      // when the table is left over from an earlier run.
      comando.execute("DELETE FROM comando_teste");
      comando.execute("INSERT INTO comando_teste VALUES (1, 'um'), (2, 'dois')");
      comando.execute("CREATE OR REPLACE PROCEDURE insere_teste(IN pId INT, IN pNome VARCHAR(60)) "
            + "INSERT INTO comando_teste VALUES (pId, pNome)");
      comando.execute("CREATE OR REPLACE PROCEDURE consulta_teste(IN pId INT) "
            + "SELECT id, nome FROM comando_teste WHERE id >= pId ORDER BY id");
      comando.close();
   }

   @Before
   public void abre() throws Exception {
      conexao = new Conexao();
      // The failure message is getErro, so a failed open reports its cause.
      assertTrue(conexao.getErro(), conexao.abreConexao("conexao", true));
      preparaBanco(conexao.getConexao());
   }

   @After
   public void fecha() {
      conexao.fechaConexao();
   }

   private Comando comando(String comandoSQL, int tipoComando) {
      return comando(conexao, comandoSQL, tipoComando);
   }

   static Comando comando(Conexao conexao, String comandoSQL, int tipoComando) {
      // setTipoComando is needed: errosVaoParaGetErro shows that a Comando without it runs nothing
      // and reports an error.
      Comando comando = new Comando(comandoSQL, conexao.getConexao());
      comando.setTipoComando(tipoComando);
      return comando;
   }

   /**
    * Runs insere_teste with its parameters added in another order than declared.
    */
   static void executaInsereTeste(Conexao conexao) throws Exception {
      Comando comando = comando(conexao, "insere_teste", TipoComando.STORED_PROCEDURE);
      // pNome is added before pId, the reverse of the declared order, so the insert succeeds only
      // if procedure parameters are bound by name.
      comando.adicionaParametro("pNome", Types.VARCHAR, "tres");
      comando.adicionaParametro("pId", Types.INTEGER, 3);
      assertEquals(comando.getErro(), 1, comando.executa());

      // A fresh QUERY Comando on the same connection reads the new row back.
      CachedRowSet linhas = comando(conexao, "SELECT nome FROM comando_teste WHERE id = 3", TipoComando.QUERY).executaConsultaCache();
      assertTrue(linhas.next());
      assertEquals("tres", linhas.getString(1));
   }

   /**
    * Reads consulta_teste from id 2 on, as a CachedRowSet and then live, by column index.
    */
   static void consultaConsultaTeste(Conexao conexao) throws Exception {
      Comando comando = comando(conexao, "consulta_teste", TipoComando.STORED_PROCEDURE);
      comando.adicionaParametro("pId", Types.INTEGER, 2);
      // Only row 2 satisfies id >= 2, so each read expects exactly one row: column 2 is nome and
      // column 1 is id.
      CachedRowSet cache = comando.executaConsultaCache();
      assertTrue(comando.getErro(), cache.next());
      assertEquals("dois", cache.getString(2));
      assertFalse(cache.next());

      // The same Comando is run a second time, live, after the cached run.
      ResultSet linhas = comando.executaConsulta();
      assertTrue(comando.getErro(), linhas.next());
      assertEquals(2, linhas.getInt(1));
      assertFalse(linhas.next());
      assertTrue(comando.fechaComando());
   }

   private int contaLinhas() throws Exception {
      // Runs on the test's own connection, so it also counts changes that connection has not
      // committed.
      CachedRowSet linhas = comando("SELECT COUNT(*) FROM comando_teste", TipoComando.QUERY).executaConsultaCache();
      linhas.next();
      return linhas.getInt(1);
   }

   @Test
   public void executaQueryComParametrosPorPosicao() throws Exception {
      // Reopened with false so that the rollback and commit calls below take effect.
      conexao.fechaConexao();
      assertTrue(conexao.abreConexao("conexao", false));
      // The parameter names do not appear in the SQL: for a QUERY they fill the ? marks in the
      // order they are added.
      Comando comando = comando("UPDATE comando_teste SET nome = ? WHERE id >= ?", TipoComando.QUERY);
      comando.adicionaParametro("nome", Types.VARCHAR, "novo");
      comando.adicionaParametro("id", Types.INTEGER, 1);
      // id >= 1 matches both rows, so 2 rows are updated.
      assertEquals(2, comando.executa());

      comando = comando("DELETE FROM comando_teste WHERE id = ?", TipoComando.QUERY);
      comando.adicionaParametro("id", Types.INTEGER, 2);
      assertEquals(1, comando.executa());
      // The rollback undoes the uncommitted delete, so both rows are counted again.
      conexao.getConexao().rollback();
      assertEquals(2, contaLinhas());
      // Rerunning the same Comando deletes row 2 again; after the commit, the rollback has nothing
      // left to undo and 1 row remains.
      assertEquals(1, comando.executa());
      conexao.getConexao().commit();
      conexao.getConexao().rollback();
      assertEquals(1, contaLinhas());
   }

   @Test
   public void executaConsultaCacheDeQuerySobreviveAoFechamento() throws Exception {
      Comando comando = comando("SELECT id, nome FROM comando_teste WHERE id >= ? ORDER BY id", TipoComando.QUERY);
      comando.adicionaParametro("id", Types.INTEGER, 1);
      CachedRowSet linhas = comando.executaConsultaCache();
      // After a cached query alone, fechaComando is expected to return false, and the rows stay
      // readable after the connection is closed.
      assertFalse(comando.fechaComando());
      conexao.fechaConexao();
      assertTrue(linhas.next());
      assertEquals("um", linhas.getString("nome"));
      assertTrue(linhas.next());
      assertEquals("dois", linhas.getString("nome"));
      assertFalse(linhas.next());
   }

   @Test
   public void executaConsultaDeQueryRolaAteOFechaComando() throws Exception {
      Comando comando = comando("SELECT id, nome FROM comando_teste WHERE nome = ?", TipoComando.QUERY);
      comando.adicionaParametro("nome", Types.VARCHAR, "dois");
      ResultSet linhas = comando.executaConsulta();
      // last, getRow and first need a scrollable ResultSet; the one matching row is row 1 and
      // holds id 2.
      assertTrue(linhas.last());
      assertEquals(1, linhas.getRow());
      assertTrue(linhas.first());
      assertEquals(2, linhas.getInt("id"));
      assertTrue(comando.fechaComando());
      // Closing the Comando also closes the ResultSet it returned.
      assertTrue(linhas.isClosed());
   }

   @Test
   public void executaStoredProcedureLigaParametrosPorNome() throws Exception {
      executaInsereTeste(conexao);
   }

   @Test
   public void consultaStoredProcedureEmCacheEAoVivo() throws Exception {
      consultaConsultaTeste(conexao);
   }

   @Test
   public void errosVaoParaGetErro() {
      // No setTipoComando here: executa returns 0 and executaConsultaCache returns null.
      Comando comando = new Comando("SELECT id FROM comando_teste", conexao.getConexao());
      assertEquals(0, comando.executa());
      assertNull(comando.executaConsultaCache());
      assertTrue(comando.getErro().startsWith("Erro ao definir tipo de comando"));

      comando = comando("UPDATE tabela_inexistente SET x = 1", TipoComando.QUERY);
      // A failing update gives -1, unlike the 0 for a missing type.
      assertEquals(-1, comando.executa());
      assertTrue(comando.getErro().startsWith("Erro ao executar atualiza\u00E7\u00E3o SQL"));
      // getErro keeps only the latest message: the close error replaces the update error.
      assertFalse(comando.fechaComando());
      assertTrue(comando.getErro().startsWith("Erro ao fechar comando SQL"));
   }
}
