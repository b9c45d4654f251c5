/*
 * Walks a command-line array with the shared static cursor state. getOption moves it past the next
 * argument starting with "-" and returns that flag, and getArg then reads the argument at the
 * cursor without moving it.
 */
package lib;

public class ArgsParser{
   public static int state=0;

   public static String getOption(String args[])
   {
       int i=state;
       while (i<args.length)
       {
           if ( args[i].startsWith("-") )
           {
              state++;
              return args[state-1];
           }
           i++;
           state++;
       }
       return null;
   }

   public static String getArg(String args[])
   {
        if (state<args.length)
            return args[state];
        else
            return null;
   }

   static void usage( ){
       System.out.print("Usage: \t[-v] - version number\n"+
                        "\t[-p port number]  port number for main\\http dispatcher\n"+
                        "\t[-l] - logging on\n");
   }
}
