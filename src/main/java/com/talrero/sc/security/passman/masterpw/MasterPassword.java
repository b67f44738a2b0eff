package com.talrero.sc.security.passman.masterpw;

public class MasterPassword {
}
