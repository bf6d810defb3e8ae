package com.mndb.model;

import java.util.List;

/**
 * JSON body of POST /config: the symbols the live market data follows.
 */
public record Config(List<String> symbols) {
}
