/*
 * Supplies localized user-facing messages for the "sk" locale as a Java ListResourceBundle,
 * mapping string keys to message texts about smart card and certificate-store login, signing,
 * message encryption and decryption, attachments, library updates and permission checks.
 * ResourceBundle.getBundle selects this class when the requested locale matches the _sk suffix. It
 * then creates an instance through the public no-argument constructor and looks up texts by key.
 * ListResourceBundle calls getContents to fill its lookup table, so every instance serves the same
 * static contents array. Some texts hold placeholders such as {0} and {1}, which the bundle
 * returns unchanged; callers must fill them in themselves.
 */
package com.mimedex.apps.ivs.client.resource;

import java.util.ListResourceBundle;

/**
 * This class provides an access to part of PKIManager labels.
 */
public class PKIManager_sk extends ListResourceBundle{
	/**
	 * Creates this resource class
	 */
	public PKIManager_sk() {
		// ListResourceBundle declares only a protected no-argument constructor. This public one is
		// what lets ResourceBundle.getBundle instantiate the class by reflection, because that
		// lookup needs a public no-argument constructor. If it were removed or made non-public,
		// loading the bundle for this locale would fail, and lookups would fall back to another
		// bundle or throw MissingResourceException. No state is set here, because all data comes
		// from the static contents array.
		super();
	}
	
	/**
	 * ListResourceBundle calls this when it builds its key-to-value table, and it reads each row
	 * with the key in column 0 and the text in column 1. Every key must be a non-null String and
	 * every value non-null, or building the table throws an exception. If the same key appears
	 * twice, the table is filled in array order, so the later row wins. A key missing from the
	 * array is looked up in the parent bundle, and if no bundle has it, getString throws
	 * MissingResourceException.
	 */
	protected Object[][] getContents() {
		// The static array itself is returned rather than a new one, so all instances share one
		// table. Any change to an element would show up in later lookups in every instance of this
		// class. Keys with numeric suffixes, such as the applet.error.login.pkcs11 entries and the
		// nine applet.keyusagebit entries numbered 0 through 8, are reached only by building the
		// exact key string. A caller that builds a suffix with no matching row gets
		// MissingResourceException instead of a default text, so code that forms these keys from
		// numbers must stay within the suffixes listed here or catch that exception.
		return contents;
	}

	//label id in column 0
	//	label in column 1
	final static Object[][] contents = {
		{"applet.error.login", "Nepodařilo se vytvořit přihlašovací údaje (selhalo vytvoření podpisu)."},
		{"applet.error.nocard", "Nemáte vloženu kartu nebo připojenu čtečku s kartou."},
		{"applet.error.moreComplCards", "Bylo nalezeno více podporovaných čipových karet.\nPonechte ve čtečce pouze kartu, kterou si přejete použít."},
		{"applet.list.cert.empty","Úložiště neobsahuje žádný vhodný certifikát (DP) !"},
		{"applet.list.cert.pkcs12", "Nelze vylistovat přihlašovací certifikáty v softwarovém úložišti {0}."},
		{"applet.list.cert.pkcs11", "Nelze vylistovat přihlašovací certifikáty na čipové kartě ve slotu {0}."},
		{"applet.list.cert.capi", "Nelze vylistovat přihlašovací certifikáty v úložišti certifikátů Windows."},
		{"applet.pkinfo.source.sw", "Softwarové úložiště"},
		{"applet.pkinfo.source.hw", "Čipová karta (CryptoPlus)"},
		{"applet.error.digestdata", "Nepodařilo se vytvořit zprávu typu 'digested data'."},
		{"applet.error.loginFirst", "Nelze podepsat data. Nejste zalogováni k podepisovanímu zařízení, je třeba se nejprave zalogovat. "},
    {"applet.error.readerCommError", "Chyba při komunikaci se čtečkou!"},
		{"applet.wrong.signmode", "Špatně predaný parametr funkcie setSignatureMode - {0}."},
		{"applet.error.path.empty", "Cesta ke složce nesmí být prázdná."},
		{"applet.error.path.notfound", "Cesta ke složce nebyla nalezena."},
		{"applet.error.dllnotfound", "Knihovna ovladače čipové karty nebyla nalezena - {0}."},
		{"applet.confirm.signature", "Potvrzujete provedení digitálního podpisu obsahu ?"},
    {"applet.error.pkcs11devicemgr.dllnotfound", "PKCS11DeviceMgr: Knihovna ovladače čipové karty nebyla nalezena - {0}."},
    {"applet.error.pkcs11devicemgr.lcproviderinit", "PKCS11DeviceMgr: Nepodařilo se inicializovat LCProvidera.\nZkontolujte, zda máte v systému knihovnu \"lcpkcs11.dll\"."},
    {"applet.error.pkcs11devicemgr.badPIN", "PKCS11DeviceMgr: Nepodařilo se otevřít sezení na čipovou kartu."},
    {"applet.error.pkcs11devicemgr.close", "PKCS11DeviceMgr: Nepodařilo se uzavřít sezení na čipovou kartu."},
    {"applet.error.pkcs11devicemgr.cardBlocked", "Vaše čipová karta s certifikátem je zablokovaná, dostavte se prosím na pobočku EB."},
    {"applet.warn.pkcs11devicemgr.userFinalTry", "Zbývá Vám poslední pokus pro zadání PINu! Chcete pokračovat?"},
		{"applet.error.protocol.improperType", "Služba vrátila nesprávný typ objektu."},
		{"applet.error.downcert.numcomp.nomatch", "Počet komponent žádosti a odpovědi o stažení certifikátů se liší."},
		{"applet.error.downcert.recip.problem", "\"{0}\" nemůže přijmout zprávu.\nDůvod: {1}\n\n"},
		{"applet.error.downcert.mustvalid", "První e-mail musí patřit odesíteli. Jeho certifikát musí být platný."},
		{"applet.error.downloadrcptcerts.empty", "Musíte zadat nejméně jednoho příjemce nebo skupinu."},
		{"applet.error.sendmessage.mustSetIds", "Nelze odeslat zprávu. Nejsou založeny údaje o odesílateli a příjemcích."},
		{"applet.error.openmessage.notrecipient", "Nelze otevřít zprávu. Nemám příslušný klíč pro dešifrování."},
		{"applet.error.openmessage.decryptveriffailed", "Nelze otevřít zprávu. Byla narušena integrita nebo má špatný formát.\n\n Podrobnosti:\n{0}"},
		{"applet.error.openmessage.badMIME", "Nelze otevřít zprávu. Zpráva má špatný obalující formát MIME."},
		{"applet.error.getmsg.nodata", "Nepodařilo se stáhnout zprávu ze serveru. Podrobnosti: \n"},
		{"applet.error.texttoolong", "Text zprávy je příliš dlouhý. Délka přesahuje limit {0} B."},
		{"applet.error.attaccess", "Chyba při přidávání přílohy: soubor přílohy neexistuje nebo není přístupný."},
		{"applet.error.atttoolarge", "Chyba při přidávání přílohy: velikost obsahu zprávy přesahuje limit {0} B."},
		{"applet.error.attdisabled", "Posílání příloh je zakázáno."},
		{"applet.error.saveatt", "Nepodařilo se uložit přílohu do dočasné složky. Příloha je nepřístupná.\n\nPodrobnosti:\n{0}"},
    {"applet.error.login.signing.pkcs12", "Nepodařilo se přihlásit.\nZkontrolujte cestu k souboru s certifikátem, heslo a zda není zapnutý Caps Lock."},
    {"applet.error.login.signing.pkcs11", "Zadaný PIN je neplatný, opakujte prosím zadání."},
    {"applet.error.login.signing.capi", "Nepodařilo se přihlásit certifikátem z úložiště certifikátů Windows."},
    {"applet.error.capidevicemgr.notfound", "CAPIDeviceMgr: Úložiště certifikátů Windows (CryptoAPI) není dostupné."},
    {"applet.error.login.cipher.pkcs12", "Nepodařilo se otevřít soubor s šifrovacím Certifikátem.\nZkontrolujte heslo a zda je soubor ve stejné složce jako přihlašovací."},
    {"applet.error.login.cipher.pkcs11", "Nepodařilo se přistoupit na čipovou kartu s šifrovacím Certifikátem.\nZkontrolujte PIN a zda jej máte na čipové kartě."},
    {"applet.error.cipher.notfound","Nepodařilo se najít úložiště se soukromým klíčem k dešifrování zprávy."},
    {"applet.error.login.pkcs11.general", "Nastal problém při práci s čipovou kartou. Zkontrolujte, zda je správně připojena čtečka a vložena karta.\nPak opakujte akci znovu. Můžete být vyzváni k vložení PIN."},
    {"applet.error.login.pkcs11.224", "Nie je vložená čipová karta."},
    {"applet.error.login.pkcs11.50", "Čipová karta bola vybratá."},
    {"applet.error.login.pkcs11.179", "Čipová karta bola vybratá alebo nie je v čítačke."},
    {"applet.error.login.pkcs11.164", "PIN je zablokovaný."},
    {"applet.error.login.pkcs11.80", "Operácia s čipovou kartou bola prerušená alebo vypršal časový limit."},
    {"applet.error.login.pkcs11.7", "Interná chyba čipovej karty, kontaktujte prosím linku podpory."},
    {"applet.error.login.pkcs11.336", "Nedostatočná dĺžka dát pre podpis čipovou kartou, kontaktujte prosím podporu."},
    {"applet.error.logout.tempnotempty", "Úložiště s dočasnými soubory nebylo úplně vymazáno.\nMůže stále obsahovat dešifrované soubory pošty.\n\nUzavřete všechny aplikace, které je mohou používat\na obnovte obrazovku prohlížeče."},
    {"applet.keyusagebit_0", "DP"},
    {"applet.keyusagebit_1", "N"},
    {"applet.keyusagebit_2", "ŠK"},
    {"applet.keyusagebit_3", "ŠD"},
    {"applet.keyusagebit_4", "NK"},
    {"applet.keyusagebit_5", "PC"},
    {"applet.keyusagebit_6", "CRL"},
    {"applet.keyusagebit_7", "Š"},
    {"applet.keyusagebit_8", "D"},
    
		{"DllUpdate.searchErr", "Chyba při hledání knihovny"},
		{"DllUpdate.cfgloadErr", "Chyba při načítání konfiguračního souboru."},
		{"DllUpdate.srvconErr", "Chyba při navazování komunikace ze serverem. Nepodařilo se stáhnout novou verzi knihovny\nz URL - {0}."},
		{"DllUpdate.decompErr", "Chyba při dekompresi dat."},
		{"DllUpdate.saveErr", "Chyba při ukládání knihovny do systémového adresáře."},
		{"DllUpdate.cfgsaveErr", "Chyba při ukládání konfiguračního souboru."},
		
		{"VerCheck.noRegWrRight", "Nemáte dostatečná práva k zápisu do příslušné větve registry. \n Nemůžete instalovat Java applety. Přihlaste se jako administrátor počítače."},
		{"VerCheck.noSysDirWrRight", "Nemáte dostatečná práva k zápisu do systémového adresáře. \n Nemůžete nainstalovat DLL pro čipovou kartu. Přihlaste se jako administrátor počítače."},
	};
}
