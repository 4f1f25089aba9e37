package cz.obrirel.auth.accountstorage.sqlitestorage
