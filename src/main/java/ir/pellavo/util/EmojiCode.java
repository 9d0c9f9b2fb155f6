/*
 * Holds five fixed emoji lists as newline-separated strings and hands each one out whole through a
 * static getter. No parsing happens here, so a caller that needs single entries has to split on
 * "\n" itself. The fields are set once when the class loads, and nothing in this class writes to
 * them again. The lists differ in how they end and in how many chars an entry takes, so a consumer
 * must treat "\n" as the only entry boundary.
 */
package ir.pellavo.util;

/**
 * No constructor is declared and every member is static, so callers go through the class name and
 * no instance ever holds state.
 */
public class EmojiCode {

	private static String people = "\uD83D\uDE2C\n" + "\uD83D\uDE01\n" + "\uD83D\uDE02\n" + "\uD83D\uDE00\n"
			+ "\uD83D\uDE03\n" + "\uD83D\uDE04\n" + "\uD83D\uDE05\n" + "\uD83D\uDE06\n" + "\uD83D\uDE07\n"
			+ "\uD83D\uDE09\n" + "\uD83D\uDE0B\n" + "\uD83D\uDE0C\n" + "\uD83D\uDE0D\n" + "\uD83D\uDE18\n"
			+ "\uD83D\uDE17\n" + "\uD83D\uDE19\n" + "\uD83D\uDE1A\n" + "\uD83D\uDE1C\n" + "\uD83D\uDE1D\n"
			+ "\uD83D\uDE1B\n" + "\uD83D\uDE0F\n" + "\uD83D\uDE36\n" + "\uD83D\uDE10\n" + "\uD83D\uDE11\n"
			+ "\uD83D\uDE12\n" + "\uD83D\uDE33\n" + "\uD83D\uDE1E\n" + "\uD83D\uDE1F\n" + "\uD83D\uDE20\n"
			+ "\uD83D\uDE21\n" + "\uD83D\uDE14\n" + "\uD83D\uDE15\n" + "\uD83D\uDE23\n" + "\uD83D\uDE16\n"
			+ "\uD83D\uDE2B\n" + "\uD83D\uDE29\n" + "\uD83D\uDE2E\n" + "\uD83D\uDE31\n" + "\uD83D\uDE28\n"
			+ "\uD83D\uDE30\n" + "\uD83D\uDE2F\n" + "\uD83D\uDE26\n" + "\uD83D\uDE27\n" + "\uD83D\uDE22\n"
			+ "\uD83D\uDE25\n" + "\uD83D\uDE2A\n" + "\uD83D\uDE13\n" + "\uD83D\uDE2D\n" + "\uD83D\uDE35\n"
			+ "\uD83D\uDE32\n" + "\uD83D\uDE37\n" + "\uD83D\uDE34\n" + "\uD83D\uDCA4\n" + "\uD83D\uDCA9\n"
			+ "\uD83D\uDE08\n" + "\uD83D\uDC7F\n" + "\uD83D\uDC7A\n" + "\uD83D\uDC80\n" + "\uD83D\uDC7B\n"
			+ "\uD83D\uDC7D\n" + "\uD83D\uDE3A\n" + "\uD83D\uDE38\n" + "\uD83D\uDE39\n" + "\uD83D\uDE3B\n"
			+ "\uD83D\uDE3C\n" + "\uD83D\uDE3D\n" + "\uD83D\uDE40\n" + "\uD83D\uDE3F\n" + "\uD83D\uDE3E\n"
			+ "\uD83D\uDE4C\n" + "\uD83D\uDC4F\n" + "\uD83D\uDC4B\n" + "\uD83D\uDC4D\n" + "\uD83D\uDC4A\n"
			+ "\uD83D\uDC4C\n" + "\uD83D\uDCAA\n" + "\uD83D\uDE4F\n" + "\uD83D\uDC46\n" + "\uD83D\uDC47\n"
			+ "\uD83D\uDC48\n" + "\uD83D\uDC49\n" + "\uD83D\uDC85\n" + "\uD83D\uDC44\n" + "\uD83D\uDC45\n"
			+ "\uD83D\uDC42\n" + "\uD83D\uDC43\n" + "\uD83D\uDC40\n" + "\uD83D\uDC64\n" + "\uD83D\uDC76\n"
			+ "\uD83D\uDC66\n" + "\uD83D\uDC67\n" + "\uD83D\uDC68\n" + "\uD83D\uDC69\n" + "\uD83D\uDC74\n"
			+ "\uD83D\uDC75\n" + "\uD83D\uDC72\n" + "\uD83D\uDC73\n" + "\uD83D\uDC6E\n" + "\uD83D\uDC77\n"
			+ "\uD83D\uDC82\n" + "\uD83C\uDF85\n" + "\uD83D\uDC7C\n" + "\uD83D\uDC78\n" + "\uD83D\uDC70\n"
			+ "\uD83D\uDEB6\n" + "\uD83C\uDFC3\n" + "\uD83D\uDC83\n" + "\uD83D\uDC6F\n" + "\uD83D\uDC6B\n"
			+ "\uD83D\uDC6C\n" + "\uD83D\uDC6D\n" + "\uD83D\uDE47\n" + "\uD83D\uDC81\n" + "\uD83D\uDE45\n"
			+ "\uD83D\uDE46\n" + "\uD83D\uDE4E\n" + "\uD83D\uDE4D\n" + "\uD83D\uDC87\n" + "\uD83D\uDC86\n"
			+ "\uD83D\uDC91\n" + "\uD83D\uDC8F\n" + "\uD83D\uDC6A\n" + "\uD83D\uDC5A\n" + "\uD83D\uDC55\n"
			+ "\uD83D\uDC56\n" + "\uD83D\uDC54\n" + "\uD83D\uDC57\n" + "\uD83D\uDC59\n" + "\uD83D\uDC58\n"
			+ "\uD83D\uDC84\n" + "\uD83D\uDC8B\n" + "\uD83D\uDC63\n" + "\uD83D\uDC60\n" + "\uD83D\uDC61\n"
			+ "\uD83D\uDC62\n" + "\uD83D\uDC5E\n" + "\uD83D\uDC5F\n" + "\uD83D\uDC52\n" + "\uD83C\uDF93\n"
			+ "\uD83D\uDC51\n" + "\uD83C\uDF92\n" + "\uD83D\uDC5D\n" + "\uD83D\uDC5B\n" + "\uD83D\uDC5C\n"
			+ "\uD83D\uDCBC\n" + "\uD83D\uDC53\n" + "\uD83D\uDC8D\n" + "\uD83D\uDC9B\n" + "\uD83D\uDC99\n"
			+ "\uD83D\uDC9C\n" + "\uD83D\uDC94\n" + "\u2763\uFE0F\n" + "\uD83D\uDC95\n" + "\uD83D\uDC9E\n"
			+ "\uD83D\uDC93\n" + "\uD83D\uDC97\n" + "\uD83D\uDC96\n" + "\uD83D\uDC98\n" + "\uD83D\uDC9D\n"
			+ "\uD83D\uDC9F";

	/**
	 * Unlike the other lists, this one ends with "\n". String.split("\n") drops the trailing empty
	 * string, so it still yields one element per entry. A parser that keeps empty pieces, or one
	 * that counts newlines to get the entry count, sees one more entry than exists. Every entry
	 * here is a surrogate pair two chars long.
	 */
	private static String animal = "\uD83D\uDC31\n" + "\uD83D\uDC2D\n" + "\uD83D\uDC39\n" + "\uD83D\uDC30\n"
			+ "\uD83D\uDC3B\n" + "\uD83D\uDC3C\n" + "\uD83D\uDC28\n" + "\uD83D\uDC2F\n" + "\uD83D\uDC2E\n"
			+ "\uD83D\uDC37\n" + "\uD83D\uDC3D\n" + "\uD83D\uDC38\n" + "\uD83D\uDC19\n" + "\uD83D\uDC35\n"
			+ "\uD83D\uDE48\n" + "\uD83D\uDE49\n" + "\uD83D\uDE4A\n" + "\uD83D\uDC12\n" + "\uD83D\uDC14\n"
			+ "\uD83D\uDC27\n" + "\uD83D\uDC26\n" + "\uD83D\uDC24\n" + "\uD83D\uDC25\n" + "\uD83D\uDC3A\n"
			+ "\uD83D\uDC17\n" + "\uD83D\uDC34\n" + "\uD83D\uDC1D\n" + "\uD83D\uDC1B\n" + "\uD83D\uDC0C\n"
			+ "\uD83D\uDC1E\n" + "\uD83D\uDC1C\n" + "\uD83D\uDC0D\n" + "\uD83D\uDC22\n" + "\uD83D\uDC20\n"
			+ "\uD83D\uDC1F\n" + "\uD83D\uDC21\n" + "\uD83D\uDC2C\n" + "\uD83D\uDC33\n" + "\uD83D\uDC0B\n"
			+ "\uD83D\uDC0A\n" + "\uD83D\uDC06\n" + "\uD83D\uDC03\n" + "\uD83D\uDC02\n" + "\uD83D\uDC04\n"
			+ "\uD83D\uDC2A\n" + "\uD83D\uDC2B\n" + "\uD83D\uDC18\n" + "\uD83D\uDC10\n" + "\uD83D\uDC0F\n"
			+ "\uD83D\uDC11\n" + "\uD83D\uDC0E\n" + "\uD83D\uDC16\n" + "\uD83D\uDC00\n" + "\uD83D\uDC01\n"
			+ "\uD83D\uDC13\n" + "\uD83D\uDC15\n" + "\uD83D\uDC29\n" + "\uD83D\uDC08\n" + "\uD83D\uDC07\n"
			+ "\uD83D\uDC3E\n" + "\uD83D\uDC09\n" + "\uD83C\uDF35\n" + "\uD83C\uDF84\n" + "\uD83C\uDF32\n"
			+ "\uD83C\uDF33\n" + "\uD83C\uDF34\n" + "\uD83C\uDF31\n" + "\uD83C\uDF3F\n" + "\uD83C\uDF40\n"
			+ "\uD83C\uDF8D\n" + "\uD83C\uDF8B\n" + "\uD83C\uDF43\n" + "\uD83C\uDF42\n" + "\uD83C\uDF41\n"
			+ "\uD83C\uDF3E\n" + "\uD83C\uDF3A\n" + "\uD83C\uDF3B\n" + "\uD83C\uDF39\n" + "\uD83C\uDF37\n"
			+ "\uD83C\uDF3C\n" + "\uD83C\uDF38\n" + "\uD83D\uDC90\n" + "\uD83C\uDF44\n" + "\uD83C\uDF83\n"
			+ "\uD83D\uDC1A\n" + "\uD83C\uDF0E\n" + "\uD83C\uDF0D\n" + "\uD83C\uDF0F\n" + "\uD83C\uDF15\n"
			+ "\uD83C\uDF16\n" + "\uD83C\uDF17\n" + "\uD83C\uDF18\n" + "\uD83C\uDF11\n" + "\uD83C\uDF12\n"
			+ "\uD83C\uDF13\n" + "\uD83C\uDF14\n" + "\uD83C\uDF1A\n" + "\uD83C\uDF1D\n" + "\uD83C\uDF1B\n"
			+ "\uD83C\uDF1C\n" + "\uD83C\uDF1E\n" + "\uD83C\uDF19\n" + "\uD83C\uDF1F\n" + "\uD83D\uDCAB\n"
			+ "\uD83D\uDD25\n" + "\uD83D\uDCA5\n" + "\uD83D\uDD25\n" + "\uD83D\uDCA5\n" + "\uD83D\uDCA8\n"
			+ "\uD83D\uDCA7\n" + "\uD83D\uDCA6\n";

	private static String food = "\uD83C\uDF4E\n" + "\uD83C\uDF50\n" + "\uD83C\uDF4A\n" + "\uD83C\uDF4B\n"
			+ "\uD83C\uDF4C\n" + "\uD83C\uDF49\n" + "\uD83C\uDF47\n" + "\uD83C\uDF53\n" + "\uD83C\uDF48\n"
			+ "\uD83C\uDF52\n" + "\uD83C\uDF51\n" + "\uD83C\uDF4D\n" + "\uD83C\uDF45\n" + "\uD83C\uDF46\n"
			+ "\uD83C\uDF3D\n" + "\uD83C\uDF60\n" + "\uD83C\uDF6F\n" + "\uD83C\uDF5E\n" + "\uD83C\uDF57\n"
			+ "\uD83C\uDF56\n" + "\uD83C\uDF64\n" + "\uD83C\uDF54\n" + "\uD83C\uDF5F\n" + "\uD83C\uDF55\n"
			+ "\uD83C\uDF5C\n" + "\uD83C\uDF72\n" + "\uD83C\uDF65\n" + "\uD83C\uDF63\n" + "\uD83C\uDF71\n"
			+ "\uD83C\uDF5B\n" + "\uD83C\uDF59\n" + "\uD83C\uDF5A\n" + "\uD83C\uDF58\n" + "\uD83C\uDF62\n"
			+ "\uD83C\uDF61\n" + "\uD83C\uDF67\n" + "\uD83C\uDF68\n" + "\uD83C\uDF66\n" + "\uD83C\uDF70\n"
			+ "\uD83C\uDF82\n" + "\uD83C\uDF6C\n" + "\uD83C\uDF6D\n" + "\uD83C\uDF6B\n" + "\uD83C\uDF69\n"
			+ "\uD83C\uDF6A\n" + "\uD83C\uDF7A\n" + "\uD83C\uDF7B\n" + "\uD83C\uDF77\n" + "\uD83C\uDF78\n"
			+ "\uD83C\uDF79\n" + "\uD83C\uDF76\n" + "\uD83C\uDF75\n" + "\u2615\uFE0F\n" + "\uD83C\uDF7C\n"
			+ "\uD83C\uDF74\n" + "\uD83C\uDFC0\n" + "\uD83C\uDFC8\n" + "\uD83C\uDFC9\n" + "\uD83C\uDFB1\n"
			+ "\u26F3\uFE0F\n" + "\uD83C\uDFBF\n" + "\uD83C\uDFC2\n" + "\uD83C\uDFA3\n" + "\uD83D\uDEA3\n"
			+ "\uD83C\uDFCA\n" + "\uD83C\uDFC4\n" + "\uD83D\uDEC0\n" + "\uD83D\uDEB4\n" + "\uD83D\uDEB5\n"
			+ "\uD83C\uDFC7\n" + "\uD83C\uDFC6\n" + "\uD83C\uDFBD\n" + "\uD83C\uDFAB\n" + "\uD83C\uDFAD\n"
			+ "\uD83C\uDFA8\n" + "\uD83C\uDFAA\n" + "\uD83C\uDFA4\n" + "\uD83C\uDFA7\n" + "\uD83C\uDFBC\n"
			+ "\uD83C\uDFB9\n" + "\uD83C\uDFB7\n" + "\uD83C\uDFBA\n" + "\uD83C\uDFB8\n" + "\uD83C\uDFAC\n"
			+ "\uD83C\uDFAE\n" + "\uD83D\uDC7E\n" + "\uD83C\uDFAF\n" + "\uD83C\uDFB2\n" + "\uD83C\uDFB0\n"
			+ "\uD83C\uDFB3\n" + "\uD83D\uDCF1\n" + "\uD83D\uDCF2\n" + "\uD83D\uDCBB\n" + "\u2328\n" + "\uD83D\uDCBD\n"
			+ "\uD83D\uDCBE\n" + "\uD83D\uDCBF\n" + "\uD83D\uDCC0\n" + "\uD83D\uDCFC\n" + "\uD83D\uDCF7\n"
			+ "\uD83D\uDCF9\n" + "\uD83C\uDFA5\n" + "\uD83D\uDCDE\n" + "\u260E\uFE0F\n" + "\uD83D\uDCE0\n"
			+ "\uD83D\uDCFA\n" + "\uD83D\uDCFB\n" + "\u23F0\n" + "\u23F3\n" + "\u231B\uFE0F\n" + "\uD83D\uDCE1\n"
			+ "\uD83D\uDD0B\n" + "\uD83D\uDD0C\n" + "\uD83D\uDCA1\n" + "\uD83D\uDD26\n" + "\uD83D\uDCB8\n"
			+ "\uD83D\uDCB5\n" + "\uD83D\uDCB4\n" + "\uD83D\uDCB6\n" + "\uD83D\uDCB0\n" + "\uD83D\uDCB3\n"
			+ "\uD83D\uDC8E\n" + "\u2696\n" + "\uD83D\uDD27\n" + "\uD83D\uDD28\n" + "\u2692\n" + "\uD83D\uDD29\n"
			+ "\u2699\n" + "\uD83D\uDD2B\n" + "\uD83D\uDCA3\n" + "\uD83D\uDD2A\n" + "\uD83D\uDEAC\n" + "\u2620\n"
			+ "\uD83D\uDD2E\n" + "\uD83D\uDC88\n" + "\u2697\n" + "\uD83D\uDD2D\n" + "\uD83D\uDD2C\n" + "\uD83D\uDC8A\n"
			+ "\uD83D\uDC89\n" + "\uD83D\uDD16\n" + "\uD83D\uDEBD\n" + "\uD83D\uDEBF\n" + "\uD83D\uDEC1\n"
			+ "\uD83D\uDD11\n" + "\uD83D\uDEAA\n" + "\uD83D\uDDFF\n" + "\uD83C\uDF88\n" + "\uD83C\uDF80\n"
			+ "\uD83C\uDF81\n" + "\uD83C\uDF8A\n" + "\uD83C\uDF89\n" + "\uD83C\uDF8E\n" + "\uD83C\uDF90\n"
			+ "\uD83C\uDF8C\n" + "\uD83C\uDFEE\n" + "\u2709\uFE0F\n" + "\uD83D\uDCE9\n" + "\uD83D\uDCE8\n"
			+ "\uD83D\uDCE7\n" + "\uD83D\uDC8C\n" + "\uD83D\uDCEE\n" + "\uD83D\uDCEA\n" + "\uD83D\uDCEB\n"
			+ "\uD83D\uDCEC\n" + "\uD83D\uDCED\n" + "\uD83D\uDCE6\n" + "\uD83D\uDCEF\n" + "\uD83D\uDCE5\n"
			+ "\uD83D\uDCE4\n" + "\uD83D\uDCDC\n" + "\uD83D\uDCD1\n" + "\uD83D\uDCCA\n" + "\uD83D\uDCC8\n"
			+ "\uD83D\uDCC9\n" + "\uD83D\uDCC4\n" + "\uD83D\uDCC5\n" + "\uD83D\uDCC6\n" + "\uD83D\uDCC7\n"
			+ "\uD83D\uDCCB\n" + "\uD83D\uDCC1\n" + "\uD83D\uDCC2\n" + "\uD83D\uDCF0\n" + "\uD83D\uDCD3\n"
			+ "\uD83D\uDCD5\n" + "\uD83D\uDCD7\n" + "\uD83D\uDCD8\n" + "\uD83D\uDCD4\n" + "\uD83D\uDCD2\n"
			+ "\uD83D\uDCDA\n" + "\uD83D\uDCD6\n" + "\uD83D\uDD17\n" + "\uD83D\uDCCE\n" + "\u2702\uFE0F\n"
			+ "\uD83D\uDCD0\n" + "\uD83D\uDCCF\n" + "\uD83D\uDCCC\n" + "\uD83D\uDCCD\n" + "\uD83D\uDEA9\n"
			+ "\uD83D\uDD10\n" + "\uD83D\uDD12\n" + "\uD83D\uDD13\n" + "\uD83D\uDD0F\n" + "\u2712\uFE0F\n"
			+ "\u270F\uFE0F\n" + "\uD83D\uDD0D\n" + "\uD83D\uDD0E";
	private static String symbols = "\uD83C\uDD98\n" + "\u26D4\uFE0F\n" + "\uD83D\uDCDB\n" + "\uD83D\uDEAB\n"
			+ "\u274C\n" + "\u2B55\uFE0F\n" + "\uD83D\uDCA2\n" + "\uD83D\uDEB7\n" + "\uD83D\uDEAF\n" + "\uD83D\uDEB3\n"
			+ "\uD83D\uDEB1\n" + "\uD83D\uDD1E\n" + "\uD83D\uDCF5\n" + "\u2755\n" + "\u2754\n" + "\u203C\uFE0F\n"
			+ "\u2049\uFE0F\n" + "\uD83D\uDCAF\n" + "\uD83D\uDD05\n" + "\uD83D\uDD06\n" + "\uD83D\uDD31\n"
			+ "\u303D\uFE0F\n" + "\u26A0\uFE0F\n" + "\uD83D\uDEB8\n" + "\uD83D\uDD30\n" + "\u267B\uFE0F\n"
			+ "\uD83C\uDE2F\uFE0F\n" + "\uD83D\uDCB9\n" + "\u2733\uFE0F\n" + "\u274E\n" + "\u2705\n" + "\uD83D\uDCA0\n"
			+ "\uD83C\uDF00\n" + "\u27BF\n" + "\uD83C\uDF10\n" + "\u24C2\uFE0F\n" + "\uD83C\uDFE7\n" + "\uD83C\uDE02\uFE0F\n"
			+ "\uD83D\uDEC2\n" + "\uD83D\uDEC3\n" + "\uD83D\uDEC4\n" + "\uD83D\uDEC5\n" + "\u267F\uFE0F\n"
			+ "\uD83D\uDEAD\n" + "\uD83D\uDEBE\n" + "\uD83C\uDD7F\uFE0F\n" + "\uD83D\uDEB0\n" + "\uD83D\uDEB9\n"
			+ "\uD83D\uDEBA\n" + "\uD83D\uDEBC\n" + "\uD83D\uDEBB\n" + "\uD83C\uDFA6\n" + "\uD83D\uDCF6\n"
			+ "\uD83C\uDE01\n" + "\uD83C\uDD96\n" + "\uD83C\uDD97\n" + "\uD83C\uDD99\n" + "\uD83C\uDD92\n"
			+ "\uD83C\uDD95\n" + "\uD83C\uDD93\n" + "\u25B6\uFE0F\n" + "\u23E9\n" + "\u23EA\n" + "\uD83D\uDD00\n"
			+ "\uD83D\uDD01\n" + "\uD83D\uDD02\n" + "\u25C0\uFE0F\n" + "\uD83D\uDD3C\n" + "\uD83D\uDD3D\n" + "\u23EB\n"
			+ "\u23EC\n" + "\u27A1\uFE0F\n" + "\u2B05\uFE0F\n" + "\u2B06\uFE0F\n" + "\u2B07\uFE0F\n" + "\u2197\uFE0F\n"
			+ "\u2198\uFE0F\n" + "\u2199\uFE0F\n" + "\u2196\uFE0F\n" + "\u2195\uFE0F\n" + "\uD83D\uDD04\n" + "\u21AA\uFE0F\n"
			+ "\u21A9\uFE0F\n" + "\u2934\uFE0F\n" + "\u2935\uFE0F\n" + "\u2139\uFE0F\n" + "\uD83D\uDD24\n"
			+ "\uD83D\uDD21\n" + "\uD83D\uDD20\n" + "\uD83D\uDD23\n" + "\uD83C\uDFB5\n" + "\uD83C\uDFB6\n" + "\u3030\uFE0F\n"
			+ "\u27B0\n" + "\u2714\uFE0F\n" + "\uD83D\uDD03\n" + "\u2795\n" + "\u2796\n" + "\u2797\n" + "\u2716\uFE0F\n"
			+ "\uD83D\uDCB2\n" + "\uD83D\uDCB1\n" + "\u00A9\uFE0F\n" + "\u00AE\uFE0F\n" + "\u2122\uFE0F\n"
			+ "\uD83D\uDD1A\n" + "\uD83D\uDD19\n" + "\uD83D\uDD1B\n" + "\uD83D\uDD1D\n" + "\uD83D\uDD1C\n"
			+ "\u2611\uFE0F\n" + "\uD83D\uDD18\n" + "\u26AA\uFE0F\n" + "\u26AB\uFE0F\n" + "\uD83D\uDD38\n"
			+ "\uD83D\uDD39\n" + "\uD83D\uDD36\n" + "\uD83D\uDD37\n" + "\uD83D\uDD3A\n" + "\u25AA\uFE0F\n"
			+ "\u25AB\uFE0F\n" + "\uD83D\uDD3B\n" + "\u25FC\uFE0F\n" + "\u25FB\uFE0F\n" + "\u25FE\uFE0F\n"
			+ "\u25FD\uFE0F\n" + "\uD83D\uDD32\n" + "\uD83D\uDD33\n" + "\uD83D\uDD08\n" + "\uD83D\uDD09\n"
			+ "\uD83D\uDD0A\n" + "\uD83D\uDD07\n" + "\uD83D\uDCE3\n" + "\uD83D\uDCE2\n" + "\uD83D\uDD14\n"
			+ "\uD83D\uDD15\n" + "\uD83C\uDCCF\n" + "\uD83C\uDC04\uFE0F\n" + "\uD83C\uDFB4\n" + "\uD83D\uDCAC\n"
			+ "\uD83D\uDD50\n" + "\uD83D\uDD51";

	private static String travel ="\uD83D\uDE95\n" + "\uD83D\uDE99\n" + "\uD83D\uDE8C\n" + "\uD83D\uDE8E\n" + "\uD83D\uDE93\n" + "\uD83D\uDE91\n" +
					"\uD83D\uDE92\n" + "\uD83D\uDE90\n" + "\uD83D\uDE9A\n" + "\uD83D\uDE9B\n" + "\uD83D\uDE9C\n" + "\uD83D\uDEB2\n" +
					"\uD83D\uDEA8\n" + "\uD83D\uDE94\n" + "\uD83D\uDE8D\n" + "\uD83D\uDE98\n" + "\uD83D\uDE96\n" + "\uD83D\uDEA1\n" +
					"\uD83D\uDEA0\n" + "\uD83D\uDE9F\n" + "\uD83D\uDE83\n" + "\uD83D\uDE9D\n" + "\uD83D\uDE84\n" + "\uD83D\uDE85\n" +
					"\uD83D\uDE88\n" + "\uD83D\uDE9E\n" + "\uD83D\uDE82\n" + "\uD83D\uDE86\n" + "\uD83D\uDE87\n" + "\uD83D\uDE8A\n" +
					"\uD83D\uDE89\n" + "\uD83D\uDE81\n" + "\u2708\uFE0F\n" + "\u26F5\uFE0F\n" + "\uD83D\uDE80\n" + "\uD83D\uDCBA\n" +
					"\uD83D\uDEA7\n" + "\u26FD\uFE0F\n" + "\uD83D\uDE8F\n" + "\uD83D\uDEA6\n" + "\uD83D\uDEA5\n" + "\uD83C\uDFC1\n" +
					"\uD83D\uDEA2\n" + "\uD83C\uDFA1\n" + "\uD83C\uDF01\n" + "\uD83D\uDDFC\n" + "\uD83C\uDFED\n" + "\u26F2\uFE0F\n" +
					"\uD83C\uDF91\n" + "\uD83D\uDDFB\n" + "\uD83C\uDF0B\n" + "\uD83D\uDDFE\n" + "\u26FA\uFE0F\n" + "\uD83C\uDF04\n" +
					"\uD83C\uDF07\n" + "\uD83C\uDF06\n" + "\uD83C\uDF03\n" + "\uD83C\uDF09\n" + "\uD83C\uDF0C\n" + "\uD83C\uDF20\n" +
					"\uD83C\uDF87\n" + "\uD83C\uDF86\n" + "\uD83C\uDF08\n" + "\uD83C\uDFF0\n" + "\uD83C\uDFEF\n" + "\uD83D\uDDFD\n" +
					"\uD83C\uDFE0\n" + "\uD83C\uDFE2\n" + "\uD83C\uDFEC\n" + "\uD83C\uDFE3\n" + "\uD83C\uDFE4\n" + "\uD83C\uDFE5\n" +
					"\uD83C\uDFE6\n" + "\uD83C\uDFE8\n" + "\uD83C\uDFEA\n" +
					 "\uD83C\uDFEB\n" + "\uD83C\uDFE9\n" + "\uD83D\uDC92\n" + "\u26EA\uFE0F";


	/**
	 * Returns the shared String itself; Strings are immutable, so repeated calls are cheap and
	 * give the same instance. No list form is kept here, so a caller that wants single entries
	 * must split the result.
	 */
	public static String getPeople() {
		return people;
	}

	/**
	 * The result keeps the trailing newline of animal, so its last char is '\n', and a caller that
	 * trims or joins lists may need to handle it.
	 */
	public static String getAnimal() {
		return animal;
	}

	/**
	 * Callers that render entries one char at a time will cut the surrogate pairs here in half, so
	 * iterate by code point or by "\n"-split entries.
	 */
	public static String getFood() {
		return food;
	}

	/**
	 * Returns travel exactly as it was built at class load, since nothing in this class changes
	 * it.
	 */
	public static String getTravel() {
		return travel;
	}

	/**
	 * Static fields are initialised when the class loads, so even the first call returns the full
	 * list.
	 */
	public static String getSymbols() {
		return symbols;
	}
}
