/*
 * Runs the ComandoTest helpers and Oracle-only checks over a connection opened through the
 * OracleStandIn driver. That driver wraps the same MariaDB, so preparaBanco's table and procedures
 * apply unchanged. Comando sees the database as Oracle through the connection metadata, which
 * selects its Oracle paths: OracleCachedRowSet for cached queries and a cursor OUT parameter for
 * procedure results.
 */
package com.wt.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Types;

import javax.sql.rowset.CachedRowSet;

import oracle.jdbc.rowset.OracleCachedRowSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Oracle paths, through the stand-in of stubs/. Oracle hands column names back in capitals,
 * so the columns are read by index.
 */
public class OracleTest {

   private Conexao conexao;

   @Before
   public void abre() throws Exception {
      conexao = new Conexao();
      // The driver class is OracleStandIn, and its URL is the MariaDB one prefixed with
      // oraclestandin:.
      assertTrue(conexao.abreConexao("OracleStandIn", "oraclestandin:" + ConexaoTest.URL, "wt", "wt", true));
      ComandoTest.preparaBanco(conexao.getConexao());
   }

   @After
   public void fecha() {
      conexao.fechaConexao();
   }

   private Comando comando(String comandoSQL, int tipoComando) {
      return ComandoTest.comando(conexao, comandoSQL, tipoComando);
   }

   @Test
   public void abreConexaoAjustaSessao() {
      // Opening must have left no error, and getErro must still be null after getTipoBanco reads
      // the product name.
      assertNull(conexao.getErro());
      assertEquals("Oracle", comando("SELECT 1", TipoComando.QUERY).getTipoBanco());
      assertNull(conexao.getErro());
   }

   @Test
   public void executaConsultaCacheDeQueryDaOracleCachedRowSet() throws Exception {
      Comando comando = comando("SELECT id, nome FROM comando_teste WHERE id = ?", TipoComando.QUERY);
      comando.adicionaParametro("id", Types.INTEGER, 2);
      CachedRowSet linhas = comando.executaConsultaCache();
      // On Oracle, executaConsultaCache is expected to return an OracleCachedRowSet.
      assertTrue(comando.getErro(), linhas instanceof OracleCachedRowSet);
      assertTrue(linhas.next());
      assertEquals("dois", linhas.getString(2));
      assertFalse(linhas.next());
   }

   @Test
   public void consultaStoredProcedurePeloCursorRetornoConsulta() throws Exception {
      // The procedure's rows are read through the cursor OUT parameter.
      ComandoTest.consultaConsultaTeste(conexao);
   }

   @Test
   public void executaStoredProcedureSemCursor() throws Exception {
      // insere_teste returns no rows, so this call runs without a cursor.
      ComandoTest.executaInsereTeste(conexao);
   }
}
