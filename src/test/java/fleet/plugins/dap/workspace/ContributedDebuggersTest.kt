package fleet.plugins.dap.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Host
import fleet.kernel.plugins.Plugin
import fleet.protocol.debug.DebuggerId
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ContributedDebuggersTest {
  @Test
  fun `contributed debuggers are listed to the host and found by id`() {
    TestHost.backend
    val first = FleetDapDebuggerSupport { ProcessBuilder("true").start() }
    val second = FleetDapDebuggerSupport { ProcessBuilder("true").start() }
    Host.load(object : Plugin {
      override fun ContributionScope.load() {
        dapDebugger(DebuggerId("first")) { first }
        dapDebugger(DebuggerId("second")) { second }
      }
    })
    val listed = Host.supportedDebuggersProviders.flatMap { it() }
    assertTrue(listed.containsAll(listOf(DebuggerId("first"), DebuggerId("second"))), "$listed")
    assertSame(first, DebuggerId("first").getDapDebugger())
    assertSame(second, DebuggerId("second").getDapDebugger())
    assertNull(DebuggerId("unknown").getDapDebugger())
  }
}
