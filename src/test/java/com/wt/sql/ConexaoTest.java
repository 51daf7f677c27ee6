/*
 * Tests the three ways Conexao opens a connection: a driver class with URL and credentials, the
 * name of a resource bundle, and a JNDI name looked up in a given InitialContext. Each success
 * goes through abreEFecha, which checks the connection and closes it. Each failure must return
 * false and leave a message in getErro that starts with a fixed prefix.
 */
package com.wt.sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

public class ConexaoTest {

   private static final ResourceBundle CONFIGURACAO = ResourceBundle.getBundle("conexao");
   /**
    * The URL carries no jdbc: prefix: the data source below gets it added, and the driver-and-URL
    * form of abreConexao is passed it bare.
    */
   static final String URL = CONFIGURACAO.getString("url") + "/" + CONFIGURACAO.getString("banco");

   private static void abreEFecha(Conexao conexao, boolean aberta) throws Exception {
      assertTrue(conexao.getErro(), aberta);
      // isValid waits up to 5 seconds; a successful close must also leave getErro null.
      assertTrue(conexao.getConexao().isValid(5));
      assertTrue(conexao.fechaConexao());
      assertNull(conexao.getErro());
   }

   @Test
   public void abreConexaoPorDriverEUrl() throws Exception {
      Conexao conexao = new Conexao();
      abreEFecha(conexao, conexao.abreConexao(CONFIGURACAO.getString("driver"), URL, "wt", "wt", true));

      conexao = new Conexao();
      // A driver class that cannot be found makes the open fail instead of throwing.
      assertFalse(conexao.abreConexao("com.wt.sql.DriverInexistente", URL, "wt", "wt", true));
      assertTrue(conexao.getErro().startsWith("Erro ao abrir conex\u00E3o"));
   }

   @Test
   public void abreConexaoPorArquivoDeConfiguracao() throws Exception {
      Conexao conexao = new Conexao();
      abreEFecha(conexao, conexao.abreConexao("conexao", false));
      conexao = new Conexao();
      // The conexaoSemSenha bundle is expected to fail with a message that mentions senha.
      abreEFecha(conexao, conexao.abreConexao("conexaoSemBanco", true));

      conexao = new Conexao();
      assertFalse(conexao.abreConexao("conexaoSemSenha", true));
      assertTrue(conexao.getErro().contains("senha"));
   }

   @Test
   public void abreConexaoPorRecursoJndi() throws Exception {
      MariaDbDataSource dataSource = new MariaDbDataSource("jdbc:" + URL);
      dataSource.setUser("wt");
      dataSource.setPassword("wt");
      // The application server hands in the context; this one serves a single name.
      InitialContext contexto = new InitialContext() {
         public Object lookup(String nome) throws NamingException {
            if (nome.equals("jdbc/teste")) {
               return dataSource;
            }
            // Any other name throws NameNotFoundException, which abreConexao must turn into false
            // with the lookup error message.
            throw new NameNotFoundException(nome);
         }
      };
      Conexao conexao = new Conexao();
      abreEFecha(conexao, conexao.abreConexao(contexto, "jdbc/teste", true));

      conexao = new Conexao();
      assertFalse(conexao.abreConexao(contexto, "jdbc/outro", true));
      assertTrue(conexao.getErro().startsWith("Erro ao localizar recurso JDBC"));
   }

   @Test
   public void fechaConexaoNaoAbertaFalha() {
      Conexao conexao = new Conexao();
      // Closing a Conexao that was never opened returns false.
      assertFalse(conexao.fechaConexao());
      assertTrue(conexao.getErro().startsWith("Erro ao fechar conex\u00E3o"));
   }
}
