package cz.torlelor.scanner
