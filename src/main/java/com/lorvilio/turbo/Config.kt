package com.lorvilio.turbo

// Configuracao do app.
object Config {
    // URL do servidor
    const val SERVER_URL = "http://server.example"

    // Atualizacao automatica.
    const val CHECK_UPDATES = false

    // Endereco do painel
    const val PANEL_URL = "http://panel.example:8090"
}
