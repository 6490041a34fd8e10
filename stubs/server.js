// Stand-in for the ordering server, a server that commands the print client and can't be had here.
// It listens on port 3000 (PORT overrides), prints each connect, disconnect and add_printer
// payload, and emits to every connected client what is typed on standard input:
//   print <text>                         print, with \n and \t typed in the text as newline and tab
//   select <printer>|<menu>|<every_one>  select_printer with those three arguments
//   test                                 print_test
const { Server } = require("socket.io");
const readline = require("readline");

const port = Number(process.env.PORT || 3000);
const io = new Server(port);
console.log("listening on " + port);

io.on("connection", (socket) => {
  console.log("connect " + socket.id);
  socket.on("add_printer", (data) => console.log("add_printer " + data));
  socket.on("disconnect", (reason) => console.log("disconnect " + socket.id + " (" + reason + ")"));
});

readline.createInterface({ input: process.stdin }).on("line", (line) => {
  const space = line.indexOf(" ");
  const command = space < 0 ? line : line.slice(0, space);
  const rest = space < 0 ? "" : line.slice(space + 1);
  if (command === "print") {
    io.emit("print", rest.replace(/\\n/g, "\n").replace(/\\t/g, "\t"));
  } else if (command === "select") {
    io.emit("select_printer", ...rest.split("|"));
  } else if (command === "test") {
    io.emit("print_test");
  }
});
